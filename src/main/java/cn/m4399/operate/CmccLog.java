/*
 * A static, switchable logger. Both methods write to Android Log only after setEnabled(true),
 * since the flag starts off false, and they prefix every tag with a fixed marker.
 */
package cn.m4399.operate;

import android.util.Log;

/**
 * Generate cmcc-sdk's logs
 */
public class CmccLog {

    private static final CmccLog instance = new CmccLog();
    private static boolean enabled = false;

    /**
     * set up enable or not
     */
    public static void setEnabled(boolean enabled) {
        CmccLog.enabled = enabled;
    }

    /**
     * To print a L.e message
     */
    public static void logError(String tag, String message) {
        if (enabled) {
            // Concatenating with an empty string turns a null message into the text "null" rather
            // than passing null to Log.
            Log.e("CMCC-SDK:" + tag, "" + message);
        }
    }

    public static void logDebug(String tag, String message) {
        if (enabled) {
            Log.d("CMCC-SDK:" + tag, "" + message);
        }
    }
}
