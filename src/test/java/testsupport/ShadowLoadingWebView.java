/*
 * Extends Robolectric's WebView shadow so that the header-taking loadUrl also records which
 * WebView was asked to load, and leaves Robolectric's own loading in place through super.
 */
package testsupport;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * Robolectric's WebView that also keeps the last one given a url with headers, for pages the SDK
 * loads in a WebView it never shows (the WeChat H5 pay page), whose redirects a test plays.
 * Other pages load so too (the user center's), so a test checks the url.
 */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
    /**
     * Static, so it is shared by all WebViews, and each load with headers overwrites it.
     */
    public static WebView last;
    @RealObject
    private WebView real;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        last = real;
        super.loadUrl(url, headers);
    }

    @Resetter
    public static void forget() {
        last = null;
    }
}
