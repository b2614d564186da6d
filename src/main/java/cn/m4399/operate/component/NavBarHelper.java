/*
 * Works out whether a navigation bar is present and how much bottom space it takes for an
 * activity. Detection combines a notch check, the system navigation bar background view and the
 * hide-navigation system UI flag; the inset also compares real and usable display size and reads a
 * brand-specific global setting. State lives in two static flags, so results are shared across
 * activities.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.StatusBarCompat;

public class NavBarHelper {
    /**
     * Set by updateNavBarState: true when the platform navigation bar height resolves above zero
     * for that activity.
     */
    public static boolean hasNavBar = false;

    /**
     * Sticky: becomes true the first time a check sees SYSTEM_UI_FLAG_HIDE_NAVIGATION set and is
     * never cleared; while false, every call reads the flags again.
     */
    private static boolean navBarFlagsRead = false;

    /**
     * Returns the platform navigation_bar_height dimension in pixels, or 0 when hasNavBarView
     * reports no bar or the resource is not found.
     */
    private static int getNavBarHeight(Activity activity) {
        int result = 0;
        if (hasNavBarView(activity)) {
            int resourceId = activity.getResources().getIdentifier("navigation_bar_height",
                    "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    /**
     * Returns 0 when hasBottom is false and the display shows no extra height, or when the brand
     * setting reports the bar hidden; otherwise the bar height. context must be an Activity
     * because of the casts.
     */
    public static int getBottomInset(boolean hasBottom, Context context) {
        if (!hasBottom && !hasNavBarSpace(context)) {
            return 0;
        }

        if (isNavBarHidden(context)) {
            return 0;
        }

        return getNavBarHeight((Activity) context);
    }

    /**
     * Reads the flags on first use from the tracked top activity and returns the flag state, which
     * is true only once the hide-navigation flag has been seen.
     */
    public static boolean hasNavBar() {
        if (!navBarFlagsRead) {
            updateNavBarState(ActivityTracker.getInstance().getActivity());
        }

        return navBarFlagsRead;
    }

    /**
     * A bar takes space when the real display exceeds the usable size plus the status bar on the
     * compared axis. In portrait with real height 2340, usable height 2160 and status bar 80, 2340
     * > 2240 gives true; with usable 2260 it gives false. Below API 17 the result is false.
     */
    private static boolean hasNavBarSpace(Context context) {
        boolean result = false;

        if (DeviceInfo.sdkInt >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int usableW = windowManager.getDefaultDisplay().getWidth();
            int usableH = windowManager.getDefaultDisplay().getHeight();

            Activity activity = (Activity) context;

            // Portrait if the configuration says so or the activity requested portrait; otherwise
            // widths are compared.
            boolean portrait = OperateCenter.getInstance().getConfig().isPortrait()
                    || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            int statusBarHeight = StatusBarCompat.getStatusBarHeight(context);

            // The real display is larger than the usable area plus the status bar when a navigation bar takes space.
            Point outPoint = new Point();
            windowManager.getDefaultDisplay().getRealSize(outPoint);
            if (portrait) {
                result = (outPoint.y > usableH + statusBarHeight);
            } else {
                result = (outPoint.x > usableW + statusBarHeight);
            }
        }

        return result;
    }

    /**
     * Picks the Settings.Global key a brand uses for its navigation bar toggle, compared
     * case-insensitively; an empty or unmatched brand gets the same key as the first case.
     */
    private static String getNavBarSettingName() {
        String brand = Build.BRAND;

        if (TextUtils.isEmpty(brand)) {
            return "navigationbar_is_min";
        }

        if (brand.equalsIgnoreCase("HUAWEI")) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        } else {
            return "navigationbar_is_min";
        }
    }

    /**
     * ORs the window's and the decor view's system UI flags so either source can mark the bar
     * hidden; hasNavBar is recomputed on every call.
     */
    public static void updateNavBarState(Activity activity) {
        if (!navBarFlagsRead) {
            Window window = activity.getWindow();
            View decorView = window.getDecorView();

            int windowFlags = window.getAttributes().systemUiVisibility;
            int viewSystemUiVisibility = decorView.getSystemUiVisibility();
            navBarFlagsRead = ((viewSystemUiVisibility | windowFlags) & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
        }

        hasNavBar = getNavBarHeight(activity) > 0;
    }

    /**
     * A non-zero value of the brand's setting means hidden; a missing key reads as 0, and below
     * API 17 the check is skipped.
     */
    private static boolean isNavBarHidden(Context context) {
        int navBarHidden = 0;
        if (Build.VERSION.SDK_INT >= 17) {
            ContentResolver resolver = context.getContentResolver();
            String name = getNavBarSettingName();
            navBarHidden = Settings.Global.getInt(resolver, name, 0);
        }

        return navBarHidden != 0;
    }

    /**
     * A notch counts as having a bar. Otherwise a visible navigationBarBackground view decides;
     * when that view is absent, including below API 21, the sticky flag state is returned.
     */
    private static boolean hasNavBarView(Activity activity) {
        if (StatusBarCompat.getNotchHeight() != 0) {
            return true;
        }

        View navigationBarBackground = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            navigationBarBackground = activity.findViewById(android.R.id.navigationBarBackground);
        }

        if (null == navigationBarBackground) {
            return navBarFlagsRead;
        } else {
            int visibility = navigationBarBackground.getVisibility();
            return (visibility != View.GONE && visibility != View.INVISIBLE);
        }
    }
}
