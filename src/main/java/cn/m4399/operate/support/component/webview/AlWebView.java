/*
 * Wraps a WebView with a progress bar in a FrameLayout and holds what the current load needs: the
 * error callback and the url handlers, both set by each load call through prepareLoad. For every
 * link, ViewClient checks the handlers first and then the scheme. A failed page swaps the WebView
 * for the parent's error view. ChromeClient drives the progress bar, so a replacement client must
 * extend it. initSettings runs on the first load if it has not run before, and close ends the
 * WebView's use.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;

import java.util.Map;

/**
 * The SDK's web view: a WebView (m4399_native_webview) under a thin progress bar
 * (m4399_smooth_progress_bar). Links of the page's own schemes load in place; other schemes open
 * their app, and {@link UrlHandler}s may take any url over first. When the page fails to load, the
 * sibling view m4399_webview_stub_error_view, if the parent has one, is shown instead, and a tap
 * on it loads the page again.
 */
public class AlWebView extends FrameLayout {
    private final WebView webView;
    private final ProgressBar progressBar;
    /**
     * Set by each load; when it is null, missing apps are not reported.
     */
    private WebErrorCallback errorCallback;
    /**
     * Checked in order by ViewClient; never null, because prepareLoad swaps null for an empty
     * array.
     */
    private UrlHandler[] urlHandlers = new UrlHandler[0];
    /**
     * Stops prepareLoad from applying the settings, and replacing the clients, a second time.
     */
    private boolean settingsReady;

    public AlWebView(Context context) {
        this(context, null);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        webView = new WebView(context);
        webView.setId(ResUtils.id("m4399_native_webview"));
        // The WebView is added first, so the progress bar added next is drawn on top of it.
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The horizontal style gives a thin bar, and a max of 100 matches the 0 to 100 progress
        // that WebChromeClient reports.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(ResUtils.id("m4399_smooth_progress_bar"));
        progressBar.setMax(100);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResUtils.dpToPx(2)));
    }

    /**
     * Script, storage and zoom settings of the SDK's pages, and its own clients.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Both clients are set here, so a page-title client set earlier would be replaced; callers
        // set theirs after initSettings.
        webView.setWebViewClient(new ViewClient());
        webView.setWebChromeClient(new ChromeClient(this));
        settingsReady = true;
    }

    public void load(String url, Map<String, String> headers, WebErrorCallback callback, UrlHandler[] handlers) {
        prepareLoad(callback, handlers);
        if (headers != null) {
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Shows the html, whose relative links resolve against the base url.
     */
    public void loadHtml(String baseUrl, String html, WebErrorCallback callback, UrlHandler[] handlers) {
        prepareLoad(callback, handlers);
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    private void prepareLoad(WebErrorCallback callback, UrlHandler[] handlers) {
        // A load made without calling initSettings still gets the settings and clients.
        if (!settingsReady) {
            initSettings();
        }
        errorCallback = callback;
        urlHandlers = handlers != null ? handlers : new UrlHandler[0];
        // Each new load hides an error view left over from a failed one.
        showContent();
    }

    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(Object bridge, String name) {
        webView.addJavascriptInterface(bridge, name);
    }

    public void setWebChromeClient(ChromeClient client) {
        webView.setWebChromeClient(client);
    }

    /**
     * Shows the page, and hides the error view.
     */
    public void showContent() {
        webView.setVisibility(View.VISIBLE);
        View errorView = findErrorView();
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    private void showError() {
        final View errorView = findErrorView();
        // Without an error view in the parent, a failed page stays as the WebView shows it.
        if (errorView == null) {
            return;
        }
        // INVISIBLE keeps the WebView's size in the layout while the error view covers it.
        webView.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.VISIBLE);
        errorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // reload() repeats the load that failed.
                showContent();
                webView.reload();
            }
        });
    }

    private View findErrorView() {
        // The error view is a sibling, so it is looked up from the parent; null when this view is
        // not attached.
        return getParent() instanceof View
                ? ((View) getParent()).findViewById(ResUtils.id("m4399_webview_stub_error_view")) : null;
    }

    /**
     * Goes back in the page's history.
     *
     * @return false when there is nothing to go back to.
     */
    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void onHostResume() {
        webView.onResume();
    }

    public void onHostPause() {
        webView.onPause();
    }

    /**
     * Stops the page for good and frees the web view; it can't load again.
     */
    public void close() {
        // Loading stops first, then the WebView is detached before it is destroyed.
        webView.stopLoading();
        removeView(webView);
        webView.destroy();
    }

    private boolean openApp(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // An activity is started only when one resolves, and the catch covers one that
            // vanishes in between. NEW_TASK lets the context start it even when the context is not
            // an activity.
            if (ActivityUtils.isResolvable(intent)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                return true;
            }
        } catch (ActivityNotFoundException e) {
            Logger.warn("no app for %s", url);
        }
        return false;
    }

    private class ViewClient extends WebViewClient {
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The first matching handler decides, and its return value tells the WebView whether
            // the url was taken over.
            for (UrlHandler handler : urlHandlers) {
                if (handler.matches(url)) {
                    return handler.handle(view, url);
                }
            }

            String scheme = Uri.parse(url).getScheme();
            // These schemes are left to the WebView; returning false lets it load them itself.
            if ("http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                    || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme)) {
                return false;
            }
            // Another app's link: open that app, or tell that it is missing.
            if (!openApp(url) && errorCallback != null) {
                errorCallback.onSchemeMissing(url, ResUtils.getString("m4399_ope_web_scheme_missing"));
            }
            // True in every other case, so the WebView never tries to load that scheme itself,
            // even when no app opened it.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Told of the page's own failures only, not of its parts'.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.warn("page error %s: %s", failingUrl, description);
            showError();
        }
    }

    /**
     * Moves the progress bar with the page's loading.
     */
    public static class ChromeClient extends WebChromeClient {
        protected final AlWebView view;

        public ChromeClient(AlWebView view) {
            this.view = view;
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            view.progressBar.setProgress(newProgress);
            // For example, a progress of 40 shows the bar at 40 percent, and 100 hides it.
            view.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }
    }
}
