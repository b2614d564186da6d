/*
 * Reports facts about the device: the API level and model, read once from Build; whether the
 * manufacturer is Xiaomi; and the state of the active network, from the ConnectivityManager of
 * AppContext.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public final class DeviceInfo {
    public static final int sdkInt = Build.VERSION.SDK_INT;
    public static final String model = Build.MODEL;

    private DeviceInfo() {
    }

    /**
     * MIUI runs on Xiaomi's devices.
     */
    public static boolean isMiui() {
        // The comparison ignores case, so "xiaomi" also matches.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.context()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing connectivity service and no active network give null, which the callers
        // below treat as not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isMobileNetwork() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * The connected network's type name, such as WIFI or MOBILE; NONE without a connection.
     */
    public static String networkType() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() ? info.getTypeName() : "NONE";
    }
}
