/*
 * Opens an id-card binding page in OperateActivity and turns the page's report into one result for
 * the caller. The fragment is created by the framework, so open parks the callback, orientation
 * and forced flag in static fields and onCreate moves them into the instance; only one open may be
 * pending at a time. The page's report arrives through Bridge on the UI thread, and success first
 * refreshes the user through ActivityTracker. report delivers at most once, so the BAD sent from
 * onDestroy reaches the callback only when no report came first.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * The page where the player binds an id card. The page reports through the script bridge
 * {@code bindIdCardCallback.onResult(code, message)}: code 0 is bound, and the signed-in user is
 * read again from the server before the callback hears of it. Leaving the page without a report
 * tells the callback it failed.
 */
public class BindIdCardFragment extends HtmlFullScreenFragment {
    /**
     * For the page being opened: one at a time.
     */
    private static ResultCallback<Void> pendingCallback;
    /**
     * -1 leaves the activity's orientation as it is; any other value is applied in onCreate.
     */
    private static int pendingOrientation = -1;
    private static boolean pendingForced;

    /**
     * Owned by this instance and cleared the moment it is used, so a second report does nothing.
     */
    private ResultCallback<Void> callback;
    private boolean forced;

    public static void open(Activity activity, boolean fullscreen, int orientation, String title, String url,
                            ResultCallback<Void> callback) {
        // The short form never makes the page forced.
        open(activity, fullscreen, orientation, title, url, false, callback);
    }

    /**
     * @param orientation The page's orientation, -1 for the game's.
     * @param title       null to show the page's own title.
     * @param forced      true when the back key must not leave the page.
     */
    public static void open(Activity activity, boolean fullscreen, int orientation, String title, String url,
                            boolean forced, ResultCallback<Void> callback) {
        // These must be set before start(), because the new fragment reads them in its onCreate.
        pendingCallback = callback;
        pendingOrientation = orientation;
        pendingForced = forced;
        // With a title the fixed title bar is used, without one the page's own title; mode 0 when
        // the page is not full screen.
        HtmlFragment.builder().fragment(BindIdCardFragment.class)
                .title(title)
                .navigation(title != null ? NAVIGATION_TITLE : NAVIGATION_PAGE_TITLE)
                .mode(fullscreen ? MODE_FULL_SCREEN : 0)
                .url(url)
                .start(activity, OperateActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callback = pendingCallback;
        forced = pendingForced;
        // Cleared so that a fragment created later without a new open does not take this callback.
        pendingCallback = null;
        if (pendingOrientation != -1) {
            setOrientation(pendingOrientation);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        webView.addJavascriptInterface(new Bridge(), "bindIdCardCallback");
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back key: when forced the page never leaves by back,
        // otherwise the base class decides.
        return super.onBackPressed() || forced;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Always reports BAD here; after a Bridge report the callback is already null, so nothing
        // more is sent.
        report(AlResult.BAD);
    }

    private void report(AlResult<Void> result) {
        if (callback != null) {
            // The field is cleared before the call, so a report that runs again while the callback
            // runs, such as from the finish it leads to, is a no-op.
            ResultCallback<Void> cb = callback;
            callback = null;
            cb.onResult(result);
        }
    }

    private class Bridge {
        @JavascriptInterface
        public void onResult(final int code, final String message) {
            // The bridge can be called after the fragment has left its activity; the report is
            // then dropped.
            if (getActivity() == null) {
                return;
            }
            // The bridge runs on a WebView thread; the report, the refresh and finish run on the
            // UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (code != 0) {
                        // A failing code reaches the callback with the page's message, then
                        // finish() ends the page; the later onDestroy report finds no callback.
                        report(new AlResult<Void>(code, false, message));
                        finish();
                        return;
                    }
                    // The page bound the id card on the server: the user is read again, so its
                    // real-name state is the server's when the callback hears of it.
                    ActivityTracker.getInstance().refreshUser(new ResultCallback<UserModel>() {
                        @Override
                        public void onResult(AlResult<UserModel> result) {
                            // The refresh result is not checked: even a failed refresh reports
                            // success with the page's code 0.
                            report(new AlResult<Void>(code, true, message));
                            finish();
                        }
                    });
                }
            });
        }
    }
}
