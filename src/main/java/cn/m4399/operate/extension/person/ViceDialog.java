/*
 * Shows a web page in a dialog that runs either fullscreen or as a partial panel, with a
 * JavaScript bridge, a loading placeholder and custom window layout. show applies the window setup
 * and registers a close broadcast receiver. On API 17 and up it also registers a display change
 * listener that reapplies the layout, and dismiss unregisters both through the owner activity. In
 * partial mode, a tap released outside the panel's measured area sends the close broadcast. The
 * portrait and fullscreen flags are fixed at construction and read by show, the display listener
 * and onTouchEvent.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.extension.index.WindowLayoutHelper;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.progress.ProgressHelper;
import cn.m4399.operate.support.component.webview.AlWebView;

public class ViceDialog extends HtmlDialog {

    /**
     * Orientation passed to the window layout setup; the tap-outside test in onTouchEvent reads
     * the global config instead.
     */
    private final boolean portrait;

    /**
     * True for the two constructors with the plain theme and no animation, false for the typed
     * constructor, which enables the notch layout and the tap-outside close.
     */
    private final boolean fullscreen;

    /**
     * Both are created in show and released in dismiss.
     */
    private BroadcastReceiver receiver;
    private WindowLayoutHelper.DisplayChangeListener displayListener;

    /**
     * Reuses the caller's builder but overrides its layout, full width (-1), cancelable flag,
     * theme and animation, and passes type 0 to HtmlDialog.
     */
    public ViceDialog(Activity activity, String url, AbsDialog.DialogBuilder builder, boolean portrait) {
        super(activity, url, 0,
                builder.layout(ResUtils.layoutId("m4399_ope_uc_vice_dialog")).width(-1)
                        .cancelable(true).theme(ResUtils.style("m4399.Operate.ViceDialog.Theme")).animation(0));
        setOwnerActivity(activity);
        this.portrait = portrait;
        this.fullscreen = true;
    }

    /**
     * Same setup as the builder constructor, but with a fresh builder and type 2.
     */
    public ViceDialog(Activity activity, String url, boolean portrait) {
        super(activity, url, 2,
                new AbsDialog.DialogBuilder().layout(ResUtils.layoutId("m4399_ope_uc_vice_dialog")).width(-1)
                        .cancelable(true).theme(ResUtils.style("m4399.Operate.ViceDialog.Theme")).animation(0));
        setOwnerActivity(activity);
        this.portrait = portrait;
        this.fullscreen = true;
    }

    /**
     * Partial-panel variant: the caller picks the type, translucentTheme chooses between the two
     * pay themes, and the user center enter animation is used.
     */
    public ViceDialog(Activity activity, String url, boolean portrait,
               int type, boolean translucentTheme) {
        super(activity, url, type,
                new AbsDialog.DialogBuilder().layout(ResUtils.layoutId("m4399_ope_uc_vice_dialog")).width(-1)
                        .cancelable(true).theme(ResUtils.style(translucentTheme ?
                                "m4399.Operate.Pay.ViceDialog.Translucent.Theme" :
                                "m4399.Operate.Pay.ViceDialog.Theme"))
                        .animation(ResUtils.style("m4399.Operate.Anim.New.UserCenterDialog")));
        setOwnerActivity(activity);
        this.portrait = portrait;
        this.fullscreen = false;

        // Sets the layout helper's refresh flag before this panel is first shown.
        WindowLayoutHelper.setNeedRefresh(true);
    }

    @Override
    public void dismiss() {
        // Unregistering runs after super.dismiss and relies on the owner activity that every
        // constructor sets.
        super.dismiss();
        WindowLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), receiver);
        WindowLayoutHelper.unregisterDisplayListener2(getOwnerActivity(), displayListener);
    }

    @Override
    protected void initView() {
        super.initView();

        // Settings are initialized before the bridge and chrome client are attached.
        webView.initSettings();
        // The bridge is exposed to page scripts as "opeNativeApi"; its result callback ignores
        // every result.
        webView.addJavascriptInterface(new UserCenterJsInterface(getOwnerActivity(), webView, this, "", new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
            }
        }), "opeNativeApi");
        // The custom chrome client forwards load progress to the placeholder instead of the
        // default progress handling.
        webView.setWebChromeClient(new ProgressChromeClient(webView));

        // The empty listener makes the navigation bar consume taps, so they do not fall through to
        // the dialog's onTouchEvent and trigger the top-area close. It is skipped when the layout
        // has no such view.
        View titleBar = findViewById(ResUtils.id("m4399_navigation_bar"));
        if (titleBar != null) titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swallow clicks on the navigation bar.
            }
        });

        // Tints the circular progress image with a grey color resource.
        ProgressHelper.setColor((ImageView) findViewById(ResUtils.id("m4399_ope_id_iv_cpb")),
                ResUtils.getColor(ResUtils.colorId("m4399_ope_color_c6c6c6")),
                1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only a released tap in partial mode is tested; fullscreen dialogs and every other action
        // go straight to the default handling.
        if (!fullscreen && ev.getAction() == MotionEvent.ACTION_UP) {
            // The labeled block lets a hit outside the panel break out to the close broadcast,
            // while a hit inside returns directly.
            value: {
                // Orientation comes from the global config here, not from the portrait field.
                if (!OperateCenter.getInstance().getConfig().isPortrait()) {
                    // Landscape, user want to close, while hit the right area of this Dialog.
                    if (ev.getX() > WindowLayoutHelper.getLayoutDimension(getWindow(), "viceWidth")) {
                        // Example: with viceWidth 600, a tap released at x = 800 lies right of the
                        // panel and closes it; one at x = 300 does not.
                        break value;
                    }
                } else {
                    // Portrait, user want to close, while hit the top area of this Dialog.
                    if (ev.getY() < WindowLayoutHelper.getLayoutDimension(getWindow(), "heightPadding")) {
                        // Example: with heightPadding 200, a tap released at y = 150 lies above
                        // the panel and closes it; one at y = 250 does not.
                        break value;
                    }
                }
                return super.onTouchEvent(ev);
            }

            // Closing goes through a broadcast rather than a direct dismiss, so the receiver
            // registered in show is what reacts. The event is still passed on to the default
            // handler.
            WindowLayoutHelper.sendCloseBroadcasts(getOwnerActivity());
            return super.onTouchEvent(ev);
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public void show() {
        // super.show runs first so the window exists and is attached before its layout and flags
        // are changed.
        super.show();
        Window dialogWindow = getWindow();

        // The notch layout is applied to partial panels only.
        if (!fullscreen) {
            WindowLayoutHelper.applyNotchLayout(dialogWindow);
        }
        WindowLayoutHelper.setupDialogWindow(this, fullscreen, portrait);

        // A new receiver tagged "vice" is registered on each show and is released in dismiss.
        receiver = WindowLayoutHelper.registerCloseReceiver(getOwnerActivity(), ViceDialog.this, "vice");
        // The mask equals the value, so only these two layout flags are set and all other window
        // flags are kept.
        if (null != dialogWindow) {
            dialogWindow.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        }

        // Display listeners are registered only on API 17 and up; on older versions the layout is
        // applied once per show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowLayoutHelper.registerDisplayListener2(getOwnerActivity(),
                    displayListener = new WindowLayoutHelper.DisplayChangeListener() {
                        @Override
                        public void onDisplayChanged(int displayId) {
                            // Reapplies the same layout on every display change, such as a
                            // rotation, using the flags fixed at construction.
                            super.onDisplayChanged(displayId);

                            // Set style for Dialog always.
                            WindowLayoutHelper.setupDialogWindow(ViceDialog.this, fullscreen, portrait);
                        }
                    });
        }
    }

    /**
     * Turns page progress, from 0 to 100, into the placeholder's visibility through the layout
     * helper.
     */
    private class ProgressChromeClient extends AlWebView.ChromeClient {
        public ProgressChromeClient(AlWebView view) {
            super(view);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            WindowLayoutHelper.updatePlaceholderVisibility(ViceDialog.this, newProgress);
        }
    }

}
