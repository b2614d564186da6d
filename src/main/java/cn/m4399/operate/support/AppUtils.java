package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * The app itself (versions, name, exit) and other apps: installed, the game box, apk installs.
 */
public final class AppUtils {
    /** The 4399 game box. */
    static final String GAME_BOX = "com.m4399.gamecenter";

    private AppUtils() {
    }

    private static PackageInfo packageInfo(String packageName) {
        try {
            return AppContext.context().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static ApplicationInfo getApplicationInfo() {
        return AppContext.context().getApplicationInfo();
    }

    public static String getAppName() {
        Context context = AppContext.context();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String versionName() {
        PackageInfo info = packageInfo(AppContext.context().getPackageName());
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        PackageInfo info = packageInfo(AppContext.context().getPackageName());
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The game box's version name, empty when it is not installed.
     */
    public static String gameBoxVersion() {
        PackageInfo info = packageInfo(GAME_BOX);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * Compares two version names part by part as numbers, so "10.0.0" is newer than "6.7.0".
     */
    public static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Long.compare(versionPart(x, i), versionPart(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].trim().replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static boolean isInstalled(String packageName) {
        return packageInfo(packageName) != null;
    }

    public static boolean installApk(String path) {
        return installApk(new File(path));
    }

    /**
     * Opens the system installer on the file, handed over through the SDK's FileProvider from N
     * on, where a file URI leaving the app throws; false if it could not be started.
     */
    public static boolean installApk(File apk) {
        Uri uri = Uri.fromFile(apk);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(AppContext.context(), AppContext.context().fileProviderAuthority(), apk);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            AppContext.context().startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            Logger.warn("Cannot install %s: %s", apk, e);
            return false;
        }
    }

    /**
     * Finishes the activity's task, when given an activity, then kills the process.
     */
    public static void exitApp(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                activity.finishAffinity();
            } else {
                activity.finish();
            }
        }
        killProcess(context);
    }

    /**
     * Kills the process at once; the context is not needed for it.
     */
    public static void killProcess(Context context) {
        Process.killProcess(Process.myPid());
    }
}
