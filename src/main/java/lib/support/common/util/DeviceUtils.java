/*
 * Joins the fields in a fixed order so the string can be split on "|". A null context or a missing
 * Android id leaves the last part empty, as in "Brand|Model|13|", and never prints "null" there.
 */
package lib.support.common.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * Brand, model, Android release and the device's Android id, joined with "|".
     */
    public static String getDeviceInfo(Context context) {
        String androidId = context == null ? ""
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return Build.BRAND + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + (androidId == null ? "" : androidId);
    }
}
