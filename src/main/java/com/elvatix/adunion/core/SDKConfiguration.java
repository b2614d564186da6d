/*
 * A static holder read across the SDK. Each field is volatile, so a value set on one thread is
 * seen on the others.
 */
package com.elvatix.adunion.core;

import android.content.Context;
import android.text.TextUtils;

/**
 * The SDK's state: its context (null until init), the media's app id, the debug flag and the
 * server env of this device.
 */
public final class SDKConfiguration {
    private static final String SDK_VERSION = "1.0.0";
    private static final String DEFAULT_ENV = "pro";

    private static volatile Context applicationContext;
    private static volatile String appId;
    private static volatile boolean debug;
    /**
     * Starts as DEFAULT_ENV and changes only through setEnv.
     */
    private static volatile String env = DEFAULT_ENV;

    private SDKConfiguration() {
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static boolean getDebug() {
        return debug;
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static String getPackageName() {
        // Before init this gives the empty string, so setEnv can match only an empty condition or
        // the app id then.
        return applicationContext == null ? "" : applicationContext.getPackageName();
    }

    public static String getEnv() {
        return env;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * A condition names the package or the app id that an env is for; an empty condition is
     * for every app. Sets the env and returns true when the condition holds here.
     */
    public static boolean setEnv(String condition, String newEnv) {
        if (TextUtils.isEmpty(newEnv)) {
            return false;
        }
        // e.g. with package "a.b" and app id "42", the condition "a.b" or "42" sets the env and
        // "c.d" leaves it; an empty newEnv never changes it.
        if (TextUtils.isEmpty(condition) || condition.equals(getPackageName()) || condition.equals(appId)) {
            env = newEnv;
            return true;
        }
        return false;
    }
}
