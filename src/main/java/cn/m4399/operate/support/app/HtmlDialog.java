/*
 * A dialog wrapping an AlWebView. The constructor fills the builder's unset layout, theme and
 * width. initView sets up the web view and the navigation bar's back and close keys. initData
 * loads either the builder's html, with url as its base, or the url itself. Back steps through the
 * page's history before closing, subclasses can return urlHandlers to take over links, and a link
 * whose app is not installed ends in a toast through onSchemeMissing.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlHandler;
import cn.m4399.operate.support.component.webview.WebErrorCallback;

/**
 * A dialog that shows a web page, or the builder's html content, in the AlWebView
 * m4399_webview_parent of its layout. Without a layout, theme or width of its own it is a
 * full-screen page (m4399_ope_support_fragment_html).
 */
public class HtmlDialog extends AbsDialog implements WebErrorCallback {
    /**
     * Navigation bar types: a bar with the builder's title, a bar with the page's title, no bar.
     */
    public static final int NAVIGATION_TITLE = 0, NAVIGATION_PAGE_TITLE = 1, NAVIGATION_NONE = 2;

    private final String url;
    private final int navigation;
    protected AlWebView webView;

    public HtmlDialog(Activity activity, String url, int navigation, DialogBuilder builder) {
        // withDefaults must run inside the super call, before AbsDialog receives the builder.
        super(activity, withDefaults(builder));
        this.url = url;
        this.navigation = navigation;
        setOwnerActivity(activity);
    }

    private static DialogBuilder withDefaults(DialogBuilder builder) {
        // Each field is filled only when it is 0, so values the caller set are kept.
        if (builder.layout == 0) {
            builder.layout(ResUtils.layoutId("m4399_ope_support_fragment_html"));
        }
        if (builder.theme == 0) {
            builder.theme(ResUtils.style("m4399.Operate.Theme.Dialog.Fullscreen"));
        }
        if (builder.width == 0) {
            builder.width(-1);
        }
        return builder;
    }

    /**
     * Handlers that take over the page's navigation to some urls; none by default.
     */
    protected UrlHandler[] urlHandlers() {
        return new UrlHandler[0];
    }

    @Override
    protected void initView() {
        // Set here and read by initData and onBackPressed; only onBackPressed allows for it being
        // null.
        webView = findViewById(ResUtils.id("m4399_webview_parent"));
        webView.initSettings();
        if (navigation == NAVIGATION_PAGE_TITLE) {
            // This client replaces the one initSettings set. Because it extends ChromeClient, the
            // progress bar keeps moving.
            webView.setWebChromeClient(new AlWebView.ChromeClient(webView) {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    setTitle(title);
                }
            });
        }

        // NAVIGATION_TITLE and NAVIGATION_PAGE_TITLE both show the bar and differ only in where
        // the title comes from.
        setViewVisible(ResUtils.id("m4399_navigation_bar"), navigation != NAVIGATION_NONE);
        setClickListener(ResUtils.id("m4399_id_iv_back"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setClickListener(ResUtils.id("m4399_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void initData() {
        if (builder.title != null) {
            setTitle(builder.title);
        }
        // With empty or null content, the url itself is loaded, with no extra headers.
        if (!TextUtils.isEmpty(builder.content)) {
            webView.loadHtml(url, builder.content, this, urlHandlers());
        } else {
            webView.load(url, null, this, urlHandlers());
        }
    }

    /**
     * Goes back in the page first, then closes, when the dialog can be cancelled.
     */
    @Override
    public void onBackPressed() {
        // webView.goBack() returns false when there is no history, and only then does the dialog's
        // own back handling run.
        if (webView == null || !webView.goBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onSchemeMissing(String url, String message) {
        Toaster.show(message);
    }
}
