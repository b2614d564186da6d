/*
 * Static helpers for the ads code: a permission check that picks its API from the device and
 * target SDK levels, an Info-level logger controlled by a mutable flag and tag, and clock and date
 * helpers used for timing and ID prefixes.
 */
package com.zenbevio.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppUtils {
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Public and mutable, so any caller can silence every AppUtils.log call or change the tag it
     * logs under.
     */
    public static boolean loggingEnabled = true;
    public static String logTag = "GameAds Utils";

    /**
     * Returns PERMISSION_GRANTED or PERMISSION_DENIED. If the package lookup fails, version stays
     * 0, so on devices at M or above the support-library PermissionChecker path is taken.
     */
    public static int checkSelfPermission(Context context, String permission) {
        int version = 0;
        int result = PackageManager.PERMISSION_DENIED;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo pkgInfo = manager.getPackageInfo(context.getPackageName(), 0);
            version = pkgInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        boolean grant = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (version < Build.VERSION_CODES.M)
            {
                grant = PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            }
            else {
                grant =  context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        }
        else {
            // Always true in this branch, since it only runs below M, where permissions are
            // granted at install time.
            grant = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        }

        AppUtils.log("CheckSelfPermission:" + permission + " grant=" + String.valueOf(grant) + " SDK_INIT=" + String.valueOf(Build.VERSION.SDK_INT) + " targetSdkVersion" + String.valueOf(version));
        if (grant) {
            result = PackageManager.PERMISSION_GRANTED;
        }

        return result;
    }
    public static long currentTimeSeconds()
    {
        // Integer division truncates the milliseconds, e.g. 1700000000999 ms becomes 1700000000 s.
        return System.currentTimeMillis()/1000L;
    }
    public static void log(String msg) {
        if (loggingEnabled) {
            Log.i(logTag, msg);
        }
    }

    public static String getDateString()
    {
        // Eight digits, year then month then day, in the device's default time zone; this becomes
        // the prefix of the stored device ID.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        return simpleDateFormat.format(new Date());
    }
}
