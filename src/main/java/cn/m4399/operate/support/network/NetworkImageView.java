/*
 * Volley network image view that passes each arriving bitmap through optional transformers before
 * showing it. setImageUrl stores the transformers on the view and setImageBitmap reads them. The
 * public setImageUrl uses the fetcher from AppContext, while ImageFetcher.into supplies its own.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.m4399.operate.support.AppContext;

public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {
    /**
     * Null or empty means bitmaps are shown unchanged.
     */
    private ImageFetcher.DrawableTransformer[] transformers;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    void setImageUrl(String url, ImageFetcher imageFetcher, ImageFetcher.DrawableTransformer... transformers) {
        // Set first: a bitmap already cached is shown within the call.
        this.transformers = transformers;
        super.setImageUrl(url, imageFetcher);
    }

    public void setImageUrl(String url, ImageFetcher.DrawableTransformer... transformers) {
        // Set first: a bitmap already cached is shown within the call.
        this.transformers = transformers;
        super.setImageUrl(url, AppContext.imageFetcher());
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        int length;
        // Each transformer gets a fresh BitmapDrawable of the original bitmap, not the previous
        // result, so only the last transformer's drawable is kept; if that one is null the raw
        // bitmap is shown.
        if (bitmap != null && (transformers) != null && (length = transformers.length) > 0) {
            Drawable drawable = null;
            for (int i = 0; i < length; i++) {
                drawable = transformers[i].transform(new BitmapDrawable(bitmap));
            }
            if (drawable != null) {
                super.setImageDrawable(drawable);
                return;
            }
        }

        // No transformers, or none of them produced a drawable.
        super.setImageBitmap(bitmap);
    }
}
