/*
 * Builds the user center as an HtmlDialog whose page reaches the SDK through
 * UserCenterJsInterface, with its window layout, immersive flags, notch handling and close
 * broadcasts all going through WindowLayoutHelper. The constructor only records the url, page and
 * preloading flag. initView wires the bridge, the load progress and the close buttons. show lays
 * the window out and registers a close receiver and a display listener once, and dismiss
 * unregisters both and clears them so the next full show registers afresh. A preloading dialog is
 * shown only to load its page, so setPreloading(false) must come before the show that should lay
 * it out.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.progress.ProgressHelper;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * The user center: the SDK's pages for the signed-in player, in a column on the left of the
 * game (landscape) or a sheet at its bottom (portrait). A tap beside it, its close handle or a
 * page's "close" cancels it. Its pages reach the SDK through the script bridge "opeNativeApi"
 * (UserCenterJsInterface). The float ball keeps one and shows it again while it is reusable.
 */
public class UserCenterDialog extends HtmlDialog {
    /**
     * Kept for reload(false), which loads this address again rather than the page the web view is
     * on now.
     */
    private final String url;
    private final String page;
    /**
     * While true, show returns right after super.show(), so no window layout, close receiver or
     * display listener is set up.
     */
    private boolean preloading;
    /**
     * Set only by release(); once true, isReusable stays false for the rest of this object's life.
     */
    private boolean released;
    /**
     * This and displayListener are null until the first full show and again after each dismiss;
     * the null checks in show keep one registration of each.
     */
    private BroadcastReceiver receiver;
    private WindowLayoutHelper.DisplayChangeListener displayListener;

    /**
     * @param page               the user center page its bridge serves
     * @param preloading         it is shown at first only to load its page, out of sight
     * @param orientationChanged the game turned since the last user center, so the window's sizes
     *                           are measured again
     */
    public UserCenterDialog(Activity activity, String url, String page, boolean preloading,
                            boolean orientationChanged) {
        super(activity, url, NAVIGATION_NONE,
                new AbsDialog.DialogBuilder().layout(ResUtils.layoutId("m4399_ope_uc_dialog")).width(-1)
                        .cancelable(true).theme(ResUtils.style("m4399.Operate.UserCenterDialog.Theme"))
                        .animation(ResUtils.style("m4399.Operate.Anim.New.UserCenterDialog")));
        setOwnerActivity(activity);
        this.url = url;
        this.page = page;
        this.preloading = preloading;
        // Only raises a flag in WindowLayoutHelper; nothing is measured in the constructor itself.
        if (orientationChanged) {
            WindowLayoutHelper.setNeedRefresh(true);
        }
    }

    @Override
    protected void initView() {
        // The base setup runs first because webView is used right after it, for the bridge and the
        // chrome client.
        super.initView();

        // A page's "close" cancels the center, as a tap beside it does, so the ball comes back.
        webView.addJavascriptInterface(new UserCenterJsInterface(getOwnerActivity(), webView, this, page,
                new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        cancel();
                    }
                }), "opeNativeApi");
        // The replacement client still runs AlWebView's own progress handling through super, then
        // lets WindowLayoutHelper show or hide the placeholder for the current progress, a value
        // from 0 to 100.
        webView.setWebChromeClient(new AlWebView.ChromeClient(webView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                WindowLayoutHelper.updatePlaceholderVisibility(UserCenterDialog.this, newProgress);
            }
        });
        // Its close handle, and the placeholder's while the page loads, close it as a tap beside it does.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close goes out as broadcasts instead of a direct dismiss(), so whatever is
                // listening for the close through WindowLayoutHelper hears of it.
                WindowLayoutHelper.sendCloseBroadcasts(getOwnerActivity());
            }
        };
        findViewById(ResUtils.id("m4399_ope_id_iv_close")).setOnClickListener(close);
        findViewById(ResUtils.id("m4399_ope_id_iv_placeholder_close")).setOnClickListener(close);
        ProgressHelper.setColor((ImageView) findViewById(ResUtils.id("m4399_ope_id_iv_cpb")),
                ResUtils.getColor(ResUtils.colorId("m4399_ope_color_c6c6c6")), 1);
    }

    /**
     * While preloading, showing only loads the page; the window is laid out and listens for its
     * close when it is shown for real.
     */
    @Override
    public void show() {
        // super.show() runs even while preloading so the page starts loading; when the dialog is
        // not preloading, the window then exists for the layout steps below.
        super.show();
        if (preloading) {
            return;
        }

        // getWindow() can return null; the size, flag and notch steps are then skipped, but
        // adjustDialogLayout and the registrations still run.
        Window window = getWindow();
        if (window != null) {
            // The window fills the screen; the sizes of what sits inside it are set by
            // adjustDialogLayout next.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            WindowLayoutHelper.applyImmersiveFlags(window);
            WindowLayoutHelper.applyNotchLayout(window);
        }
        WindowLayoutHelper.adjustDialogLayout(this);

        // A second show without a dismiss in between finds the field set and does not register
        // again.
        if (receiver == null) {
            receiver = WindowLayoutHelper.registerCloseReceiver(getOwnerActivity(), this, "userCenter");
        }
        if (displayListener == null) {
            displayListener = new WindowLayoutHelper.DisplayChangeListener() {
                @Override
                public void onDisplayChanged(int displayId) {
                    // The layout is recomputed on every display change, so a turn of the game
                    // relays the panel without a new show.
                    WindowLayoutHelper.adjustDialogLayout(UserCenterDialog.this);
                }
            };
            WindowLayoutHelper.registerDisplayListener2(getOwnerActivity(), displayListener);
        }
    }

    @Override
    public void dismiss() {
        // super.dismiss() runs first; then both registrations are dropped and the fields cleared,
        // so the next full show registers new ones.
        super.dismiss();
        WindowLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), receiver);
        WindowLayoutHelper.unregisterDisplayListener2(getOwnerActivity(), displayListener);
        receiver = null;
        displayListener = null;
    }

    /**
     * Only sets the flag that the next show() reads; the dialog is not shown or laid out here.
     */
    public void setPreloading(boolean preloading) {
        this.preloading = preloading;
    }

    /**
     * It can be shown again while its activity lives and it has not been released.
     */
    public boolean isReusable() {
        // The owner activity is checked on each call, so a dialog whose activity has ended is no
        // longer reusable even when it was never released.
        return !released && ActivityUtils.isAlive(getOwnerActivity());
    }

    /**
     * Loads the center again, as for another player.
     *
     * @param currentPage true loads the page it shows again; false goes back to its first page
     */
    public void reload(boolean currentPage) {
        // Not yet shown: its page loads when it first shows.
        if (webView == null) {
            return;
        }
        // true reloads the inner WebView, found by id inside the AlWebView, at its current
        // address; false loads the stored url through AlWebView.load with this dialog's url
        // handlers.
        if (currentPage) {
            ((WebView) webView.findViewById(ResUtils.id("m4399_native_webview"))).reload();
        } else {
            webView.load(url, null, this, urlHandlers());
        }
    }

    /**
     * Closes it for good and frees its page (the player signed out).
     */
    public void release() {
        // The flag is set before dismiss, so isReusable is already false while dismiss unregisters
        // the receiver and the listener; the web view is closed last.
        released = true;
        dismiss();
        if (webView != null) {
            webView.close();
        }
    }
}
