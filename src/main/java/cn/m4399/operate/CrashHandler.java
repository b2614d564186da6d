/*
 * Installs itself as the process-wide default uncaught exception handler, keeping whichever
 * handler was there before and always passing each crash on to it afterwards. When a crash's stack
 * trace mentions the package prefix and the crash directory is available, it writes one report
 * file per crash, named by the crash time in milliseconds. The report holds device, app, SDK and
 * user fields plus the full trace. When not in debug mode, install also starts CrashUploader on
 * the AsyncTask thread pool with the crash directory and report endpoint. install reads
 * AppContext.app(), so it depends on that being ready when called.
 */
package cn.m4399.operate;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Crash handler.
 * <pre>
 * 1. install to catch the fatal exceptions.
 * 2. upload the crash logs to crash center when not in debug mode.
 * </pre>
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Extension given to every crash file written by crashFilePath; package-visible.
     */
    static final String CRASH_SUFFIX = ".crash";

    private static final String PACKAGE_PREFIX = "cn.m4399";
    private static final String REPORT_URL = "https://m.api.example/openapiv2/report-index.html";

    /**
     * Cached result of getCpuAbis; null or empty means it has not been computed yet.
     */
    private static String cpuAbi;

    /**
     * Despite the name, this holds the crash directory path that install builds from the app data
     * directory.
     */
    private final String appKey;
    /**
     * The handler that was default before install; may be null when none was set.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler(String appKey, Thread.UncaughtExceptionHandler defaultHandler) {
        this.appKey = appKey;
        this.defaultHandler = defaultHandler;
    }

    /**
     * Example: with directory "<data>/crash" and uploadTime 12345, the file is
     * "<data>/crash/12345.crash"; two crashes in the same millisecond would share a name.
     */
    private String crashFilePath(long uploadTime) {
        return this.appKey + File.separator + uploadTime + CRASH_SUFFIX;
    }

    /**
     * Joins the device ABIs with single spaces and caches the result. Example: SUPPORTED_ABIS
     * {"arm64-v8a", "armeabi-v7a"} gives "arm64-v8a armeabi-v7a"; below API 21 the array holds a
     * literal "+" between the two ABIs, giving "armeabi-v7a + armeabi".
     */
    public static String getCpuAbis() {
        if (!TextUtils.isEmpty(cpuAbi)) {
            return cpuAbi;
        }

        String[] abis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = Build.SUPPORTED_ABIS;
        } else {
            abis = new String[]{Build.CPU_ABI, "+", Build.CPU_ABI2};
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < abis.length; i++) {
            // Only elements after the first get a leading space, so the result has no leading or
            // trailing blank.
            builder.append(i > 0 ? " " + abis[i] : abis[i]);
        }

        cpuAbi = builder.toString();

        return cpuAbi;
    }

    /**
     * Prints the full trace, including causes, into an in-memory buffer. Closing a
     * ByteArrayOutputStream does not discard its bytes, so toString after the finally block still
     * returns the whole text.
     */
    private String stackTraceOf(Throwable throwable) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            PrintStream ps = new PrintStream(baos);
            throwable.printStackTrace(ps);
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                Logger.error("Close stream failed: %s", e.getMessage());
            }
        }

        return baos.toString();
    }

    /**
     * True only when some frame or message in the trace contains the package prefix and the crash
     * directory is still available; other crashes are not written but still reach the previous
     * handler.
     */
    private boolean isAppCrash(String stackTrace) {
        // skip outer crashes.
        return stackTrace.contains(PACKAGE_PREFIX) && FileUtils.isAvailable(appKey);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The trace is computed once and used both for the filter and as the error_msg field.
        final String trace = stackTraceOf(throwable);

        if (isAppCrash(trace)) {
            try {
                // One timestamp serves as the error_time value and the file name, so a file and
                // its report always match.
                long uploadTime = System.currentTimeMillis();

                UserModel user = ActivityTracker.getInstance().getUser();
                AppContext.AppInfo app = AppContext.app();

                // app_version joins versionName and versionCode with "+", e.g. "1.2.0" and 120
                // give "1.2.0+120"; user fields assume getUser() returns a non-null model.
                String message = new ChainedMap<String, String>()
                        .chain("device_id", ActivityTracker.getInstance().deviceId())
                        .chain("device_model", Build.MODEL)
                        .chain("device_model_version", Build.VERSION.RELEASE)
                        .chain("device_plateform_type", "Android")
                        .chain("device_network_type", DeviceInfo.networkType())
                        .chain("device_abi_list", getCpuAbis())

                        .chain("app_game_key", app.gameKey)
                        .chain("app_version", AppUtils.versionName() + "+" + AppUtils.getVersionCode())
                        .chain("app_pkg_name", AppContext.context().getPackageName())

                        .chain("sdk_name", app.sdkName)
                        .chain("sdk_version", app.sdkVersion)

                        .chain("user_id", user.uid)
                        .chain("user_name", user.name)
                        .chain("user_state", user.state)

                        .chain("error_time", String.valueOf(uploadTime))
                        .chain("error_msg", trace)
                        .string("%s=%s", "\n");

                // Append is false, so an existing file with the same name is overwritten.
                FileWriter fw = new FileWriter(crashFilePath(uploadTime), false);
                fw.write(message);
                fw.close();
            } catch (IOException e) {
                // A failed write is only logged; the crash still goes on to the previous handler
                // below.
                e.printStackTrace();

                Logger.error("Write trace message failed, %s", e.getMessage());
            }
        }

        // With no previous handler, nothing further runs here after the report is written.
        if (defaultHandler != null) {
            // Hand the crash over to the previous handler.
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * Catch the crashes and upload them when not in debug mode.
     */
    public static void install() {
        // All crash files live in a "crash" folder under the app's data directory.
        String appKey = AppContext.app().dataDir() + File.separator + "crash";

        // When the directory is not available, no handler is installed and no upload starts.
        if (FileUtils.isAvailable(appKey)) {
            // The current default is captured before replacing it so uncaughtException can chain
            // to it.
            Thread.UncaughtExceptionHandler sysHandler = Thread.getDefaultUncaughtExceptionHandler();
            CrashHandler appHandler = new CrashHandler(appKey, sysHandler);
            Thread.setDefaultUncaughtExceptionHandler(appHandler);

            // Upload of files already in the directory happens off the main thread and only
            // outside debug mode.
            if (!AppContext.isDebug()) {
                new CrashUploader().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new String[]{appKey, REPORT_URL});
            }
        }
    }
}
