package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.m4399.operate.component.NavBarHelper;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;

/**
 * Adjusts activity and dialog windows for the status bar and the display cutout.
 */
public class StatusBarCompat {

    // Height of the display cutout reported by the detection callback.
    private static int notchHeight = 0;

    // Cached status bar height, read from the system resources.
    private static int statusBarHeight = 0;

    // Compat the display cutout or not when relayout the window.
    private static boolean compatEnabled;

    /**
     * Only created on Android P and later; every use checks for null or runs behind
     * isNotchCompatActive.
     */
    private static final DisplayCutoutHelper compat = createCompat();

    public static int getStatusBarHeight(Context context) {
        // Zero means not read yet, so a device whose resource resolves to 0 reads the resources
        // again on every call.
        if (statusBarHeight != 0) {
            return statusBarHeight;
        }

        Resources res = context.getResources();
        // Looks the system dimension up by name; the value is cached in statusBarHeight after the
        // first read.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = res.getDimensionPixelSize(resourceId);
        return statusBarHeight;
    }

    /**
     * Apply the cutout mode for initial layout params.
     *
     * @param attrs The top level layout params, e.g. dialog/activity.
     */
    public static void adjustLayoutParams(WindowManager.LayoutParams attrs) {
        if (isNotchCompatActive()) {
            compat.applyCutoutMode(attrs);
        }
    }

    public static void adjustActivityWindow(Activity activity) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }

        adjustWindow(activity.getWindow());
    }

    public static void adjustDialogWindow(Dialog dialog) {
        if (!ActivityUtils.isAlive(dialog.getOwnerActivity())) {
            return;
        }

        adjustWindow(dialog.getWindow());
    }

    private static void adjustWindow(Window window) {
        // Returns unless compat is on with a known cutout, or notch compat is active and a cutout
        // height has been detected.
        if (!(compatEnabled && DisplayCutoutHelper.hasCutout)
                && !(isNotchCompatActive() && notchHeight != 0)) {
            return;
        }

        // The top margin for view and the height for toolbar with status bar height.
        View container = window.findViewById(android.R.id.content);
        // With a navigation bar present, only that bar is shifted; the webview parent and error
        // view are adjusted only without one.
        View navBar = container.findViewById(ResUtils.id("m4399_navigation_bar"));
        if (navBar != null) {
            applyTopInset(navBar, window);
        } else {
            // May not have a navigation bar.
            View webviewParent = container.findViewById(ResUtils.id("m4399_webview_parent"));
            View errorLayout = container.findViewById(ResUtils.id("m4399_webview_stub_error_view"));
            if (webviewParent != null) {
                applyTopInset(webviewParent, window);
            }
            if (errorLayout != null) {
                applyTopInset(errorLayout, window);
            }
        }
    }

    private static void applyTopInset(View child, Window window) {
        // Only LinearLayout, FrameLayout and RelativeLayout params are handled; any other parent
        // type leaves the view untouched.
        if (child.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            params.setMargins(0, StatusBarCompat.getStatusBarHeight(window.getContext()), 0, 0);
            child.setLayoutParams(params);
        } else if (child.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
            // The bar keeps its 56dp content height and grows by the status bar height, e.g. 56dp
            // at 3x (168px) plus a 72px status bar gives 240px.
            params.height = ResUtils.dpToPx(56.0F) + StatusBarCompat.getStatusBarHeight(window.getContext());
            child.setLayoutParams(params);

            // Top padding keeps the content below the status bar inside the taller bar.
            child.setPadding(0, StatusBarCompat.getStatusBarHeight(window.getContext()), 0, 0);
        } else if (child.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
            params.setMargins(0, StatusBarCompat.getStatusBarHeight(window.getContext()), 0, 0);
            child.setLayoutParams(params);
        }
    }

    /**
     * Apply compat for the display cutout on full-screen phone by this method.
     *
     * @param dialog The target requires compat.
     */
    public static void applyDialogCompat(Dialog dialog) {
        if (isNotchCompatActive()) {
            compat.fitDialog(dialog);
        }
    }

    /**
     * Apply compat for display cutout on a full-screen phone by this method.
     *
     * @param activity Target requires compat.
     */
    public static void applyActivityCompat(Activity activity) {
        if (isNotchCompatActive()) {
            compat.fitActivity(activity);
        }
    }

    /**
     * Reports whether a cutout was found, not the flag set by setCompatEnabled.
     */
    public static boolean isCompatEnabled() {
        return DisplayCutoutHelper.hasCutout;
    }

    /**
     * @param enabled {@code true} if compat the cutout when relayout the window.
     */
    public static void setCompatEnabled(boolean enabled) {
        compatEnabled = enabled;
    }

    private static DisplayCutoutHelper createCompat() {
        return isPieOrLater() ? new DisplayCutoutHelper() : null;
    }

    @SuppressLint("AnnotateVersionCheck")
    private static boolean isPieOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    private static boolean isNotchCompatActive() {
        // Compat is active when it was enabled and a cutout exists, or when the config asks for
        // notch compat on Android P or later.
        return compatEnabled && DisplayCutoutHelper.hasCutout
                || (compat != null && shouldCompatNotch());
    }

    /**
     * Gets the height of the cutout, if it has.
     *
     * @return {@code 0} if no height was detected.
     */
    public static int getNotchHeight() {
        return notchHeight;
    }

    private static boolean shouldCompatNotch() {
        return OperateCenter.getInstance().getConfig().compatNotch();
    }

    /**
     * Queries the cutout height when the config asks for notch compat; otherwise it only runs
     * detection, with no callback.
     */
    public void updateNotchHeight() {
        Activity activity = ActivityTracker.getInstance().getActivity();
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        if (shouldCompatNotch()) {
            queryNotchHeight(activity, new ResultCallback<Integer>() {
                @Override
                public void onResult(AlResult<Integer> result) {
                    // On failure notchHeight keeps its old value.
                    if (!result.success()) {
                        return;
                    }
                    notchHeight = result.data();
                }
            });
        } else {
            applyNotchCompat(activity);
        }

        NavBarHelper.updateNavBarState(activity);
    }

    private void applyNotchCompat(Activity activity) {
        if (compat == null) {
            return;
        }

        compat.detectCutoutWidth(activity, null, false);
    }

    private void queryNotchHeight(Activity activity,
            ResultCallback<Integer> callback) {
        if (compat != null) {
            compat.detectCutoutWidth(activity, callback, true);
        } else {
            // Below Android P there is no helper, so the callback fails with height 0.
            callback.onResult(new AlResult<Integer>(AlResult.BAD, 0));
        }
    }
}
