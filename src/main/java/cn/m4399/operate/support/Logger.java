/*
 * Sends every SDK message to android.util.Log under one tag. Each level method formats the message
 * first and then picks the matching Log call.
 */
package cn.m4399.operate.support;

import android.util.Log;

/**
 * The SDK's log: messages are printf-style formats filled with their arguments.
 */
public final class Logger {
    private static final String TAG = "OperateSDK";

    private Logger() {
    }

    public static boolean isEnabled() {
        // By default only INFO and above are loggable, so this is false unless the tag's level has
        // been lowered on the device. The log methods below do not check it.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void trace(String format, Object... args) {
        // Shares the verbose level and is told apart only by its prefix.
        Log.v(TAG, "[trace] " + message(format, args));
    }

    public static void verbose(String format, Object... args) {
        Log.v(TAG, message(format, args));
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, message(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, message(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, message(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, message(format, args));
    }

    public static void error(Throwable e) {
        // valueOf logs "null" for a throwable without a message instead of passing null.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    /**
     * Without arguments the text is taken as it is, so a '%' in it needs no escaping.
     */
    private static String message(String format, Object... args) {
        // For example, message("50%") returns "50%" unchanged, while the same text with arguments
        // would go through String.format.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
