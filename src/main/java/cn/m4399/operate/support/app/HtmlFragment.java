/*
 * A fragment page that shows one url in an AlWebView. Builder packs the title, url, navigation
 * type and mode into an arguments bundle and starts a wrapper activity hosting the fragment class.
 * initView reads that bundle to set full screen, the navigation bar and its keys, and
 * onViewCreated loads the url once initView has run. The fragment forwards resume and pause to the
 * web view, frees it in onDestroyView, gives back presses to the page history first, and calls
 * onOrientationChanged only on a real turn.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.WebErrorCallback;

/**
 * A web page of the SDK, in an activity of its own:
 * {@code HtmlFragment.builder().title(..).url(..).start(activity, OperateActivity.class)}.
 */
public class HtmlFragment extends AbsFragment implements WebErrorCallback {
    /**
     * Argument keys written by Builder and read in initView and onViewCreated.
     */
    static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";
    static final String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";
    static final String KEY_MODE = "HtmlFragment.KEY_MODE";

    /**
     * Navigation bar types: a bar with the given title, a bar with the page's title, no bar.
     */
    public static final int NAVIGATION_TITLE = 0, NAVIGATION_PAGE_TITLE = 1, NAVIGATION_NONE = 2;
    /**
     * The page covers the status bar too.
     */
    public static final int MODE_FULL_SCREEN = 1;

    protected AlWebView webView;
    /**
     * The last orientation seen, so that onConfigurationChanged reports only real turns.
     */
    private int orientation;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.layoutId("m4399_ope_support_fragment_html");
    }

    @Override
    protected void initView() {
        // Without arguments, an empty bundle yields every default: the title bar and mode 0.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int navigation = args.getInt(KEY_NAVIGATION, NAVIGATION_TITLE);
        // getInt returns 0 when the key is missing, which is not MODE_FULL_SCREEN.
        if (args.getInt(KEY_MODE) == MODE_FULL_SCREEN) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The layout must hold an AlWebView under this id, or the cast fails.
        webView = (AlWebView) findView(ResUtils.id("m4399_webview_parent"));
        webView.initSettings();
        if (navigation == NAVIGATION_PAGE_TITLE) {
            webView.setWebChromeClient(new AlWebView.ChromeClient(webView) {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    setNavigationTitle(title);
                }
            });
        }

        setViewVisible(ResUtils.id("m4399_navigation_bar"), navigation != NAVIGATION_NONE);
        // getTitle() returns null when there are no arguments or no title, which clears the title
        // text.
        setNavigationTitle(getTitle());
        setClickListener(ResUtils.id("m4399_id_iv_back"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back key first steps back in the page's history and closes the activity only
                // when there is no history.
                if (!onBackPressed()) {
                    finish();
                }
            }
        });
        setClickListener(ResUtils.id("m4399_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setClickListener(int id, View.OnClickListener listener) {
        View view = findView(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    private void setNavigationTitle(CharSequence title) {
        // instanceof also covers a missing view, since null is not a TextView.
        View view = findView(ResUtils.id("m4399_id_tv_title"));
        if (view instanceof TextView) {
            ((TextView) view).setText(title);
        }
    }

    /**
     * Loads the page once the view and what subclasses add to it in initView() are ready.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super runs initView, so webView is set before it is loaded below.
        super.onViewCreated(view, savedInstanceState);
        orientation = getResources().getConfiguration().orientation;
        String url = getArguments() != null ? getArguments().getString(KEY_ENTRY_URL) : null;
        if (url != null) {
            // No url handlers are passed, so only AlWebView's own scheme rules apply.
            webView.load(url, null, this, null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // For example, with portrait recorded, a landscape configuration calls
        // onOrientationChanged(ORIENTATION_LANDSCAPE) once. Other configuration changes that keep
        // the same orientation are ignored.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            onOrientationChanged(orientation);
        }
    }

    /**
     * Told when the screen turns.
     *
     * @param direction {@link Configuration#ORIENTATION_PORTRAIT} or
     *                  {@link Configuration#ORIENTATION_LANDSCAPE}.
     */
    public void onOrientationChanged(int direction) {
    }

    @Override
    public boolean onBackPressed() {
        // Returns false without a web view or without history, letting the caller finish.
        return webView != null && webView.goBack();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onHostResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onHostPause();
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // close destroys the WebView for good. Clearing the field makes the null checks in
            // onResume, onPause and onBackPressed skip it afterwards.
            webView.close();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSchemeMissing(String url, String message) {
        Toaster.show(message);
    }

    /**
     * What page to show, and how.
     */
    public static class Builder {
        /**
         * Filled by the setters and handed to the activity as the fragment's arguments.
         */
        protected final Bundle arguments = new Bundle();
        /**
         * The class the activity instantiates; a subclass can be given through fragment().
         */
        protected Class<? extends HtmlFragment> fragmentClass = HtmlFragment.class;

        public Builder fragment(Class<? extends HtmlFragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
            return this;
        }

        public Builder title(CharSequence title) {
            arguments.putCharSequence(KEY_FRAGMENT_TITLE, title);
            return this;
        }

        public Builder title(int titleId) {
            // Resolves the text right away, so the bundle carries the text rather than the id.
            return title(ResUtils.resources().getText(titleId));
        }

        public Builder url(String url) {
            arguments.putString(KEY_ENTRY_URL, url);
            return this;
        }

        /**
         * @param navigation One of the NAVIGATION_ types; the title bar by default.
         */
        public Builder navigation(int navigation) {
            arguments.putInt(KEY_NAVIGATION, navigation);
            return this;
        }

        /**
         * @param mode {@link #MODE_FULL_SCREEN}, or 0 as by default.
         */
        public Builder mode(int mode) {
            arguments.putInt(KEY_MODE, mode);
            return this;
        }

        /**
         * The fragment class and the arguments go to AbsActivity.with, which starts the wrapper
         * activity hosting them.
         */
        public void start(Activity activity, Class<? extends AbsActivity> wrapperActivity) {
            AbsActivity.with(activity, wrapperActivity)
                    .fragment(fragmentClass)
                    .arguments(arguments)
                    .start();
        }
    }
}
