/*
 * Lets a handler test a url with matches, then act on a matching one in handle, for the WebView
 * showing it.
 */
package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

/**
 * Takes over the page's navigation to the urls it matches.
 */
public interface UrlHandler {
    boolean matches(String url);

    /**
     * @return true when the page must not load the url itself.
     */
    boolean handle(WebView view, String url);
}
