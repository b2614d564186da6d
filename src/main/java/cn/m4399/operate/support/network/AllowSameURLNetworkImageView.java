/*
 * Forces a fresh load every time an image url is set, even when it equals the url already shown,
 * by clearing the view before the new url goes in.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.util.AttributeSet;

import cn.m4399.operate.support.AppContext;

/**
 * A NetworkImageView that loads its url again when it is set to the url it already shows.
 */
public class AllowSameURLNetworkImageView extends NetworkImageView {
    public AllowSameURLNetworkImageView(Context context) {
        super(context);
    }

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    void setImageUrl(String url, ImageFetcher imageFetcher, ImageFetcher.DrawableTransformer... transformers) {
        // Clearing the url first drops the loaded one, so Volley does not skip the same url.
        super.setImageUrl(null, imageFetcher);
        // Runs only after the clear above, and only this call gets the transformers, since the
        // null url loads nothing.
        super.setImageUrl(url, imageFetcher, transformers);
    }

    /**
     * Fetches with the app-wide AppContext.imageFetcher() and goes through the package-private
     * override, so the clear-then-set step applies here too.
     */
    @Override
    public void setImageUrl(String url, ImageFetcher.DrawableTransformer... transformers) {
        setImageUrl(url, AppContext.imageFetcher(), transformers);
    }
}
