/*
 * Static checks made before launching things: whether an activity is still usable, whether an
 * intent or action can be resolved, whether certain apps are installed, and whether a network
 * connection is up. The resolution, game box and network checks go through AppContext's context,
 * not the caller's activity.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Checks made before starting something: the activity, the device's apps and the network.
 */
public final class ActivityUtils {
    private ActivityUtils() {
    }

    /**
     * Not null, not finishing and not destroyed.
     */
    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
    }

    /**
     * Some activity on the device can handle the intent.
     */
    public static boolean isResolvable(Intent intent) {
        PackageManager pm = AppContext.context().getPackageManager();
        return !pm.queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isActionAvailable(String action, String packageName) {
        // Limiting the intent to the package makes this true only when that app itself handles the
        // action.
        return isResolvable(new Intent(action).setPackage(packageName));
    }

    /**
     * The game box is installed and not disabled.
     */
    public static boolean isGameBoxAvailable() {
        try {
            ApplicationInfo info = AppContext.context().getPackageManager()
                    .getApplicationInfo(AppUtils.GAME_BOX, 0);
            // An installed but disabled game box counts as unavailable.
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isQqInstalled() {
        // The check is by package name only.
        return AppUtils.isInstalled("com.tencent.mobileqq");
    }

    public static boolean isWechatInstalled() {
        return AppUtils.isInstalled("com.tencent.mm");
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.context()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network instead of throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
