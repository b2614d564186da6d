/*
 * Process-wide application object. It loads or creates a persistent device ID, gives WebView a
 * separate data directory in secondary processes, initializes Ads, and tracks foreground and
 * background transitions. It counts activities started minus stopped. When the count leaves 0 on
 * MainActivity, it triggers Ads.showSplash. When the count returns to 0, it stamps the background
 * time both here and in Ads. Other classes read the static instance, uuid and splashShown to
 * coordinate splash reporting.
 */
package com.zenbevio.ads;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import app.support.base.BaseApplication;

import java.util.UUID;

public class MainApplication extends BaseApplication {
    /**
     * Set in onCreate and null before then.
     */
    public static MainApplication instance = null;

    public static String uuid;

    /**
     * Becomes true once a splash has been requested, and nothing here resets it. SplashAdActivity
     * checks it before counting an exposure.
     */
    public boolean splashShown = false;
    public Activity currentActivity = null;
    /**
     * Activities started minus stopped; 0 means no activity is visible.
     */
    public int activityCount = 0;
    public static long lastBackgroundTime = 0;

    /**
     * Reuses the stored ID when one exists. Otherwise it builds the 8 date digits plus a
     * 36-character random UUID, 44 characters in all, and saves it with apply, which writes
     * asynchronously.
     */
    private void initUuid() {
        SharedPreferences pref = getSharedPreferences("uuidCache", 0x0000);
        String strUuid = pref.getString("uuidString", "");
        if (!TextUtils.isEmpty(strUuid)) {
            uuid = strUuid;
            AppUtils.log("exist uID: " + strUuid);
            return;
        }

        strUuid = AppUtils.getDateString() + UUID.randomUUID().toString();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("uuidString", strUuid);
        editor.apply();

        uuid = strUuid;
        AppUtils.log("new uID: " + strUuid);
    }
    public static MainApplication getInstance() {
        return instance;
    }
    private void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                AppUtils.log(activity.getClass().getName() + " started, nCount " + activityCount + " bShowSplash " + splashShown);
                currentActivity = activity;
                String act_name = activity.getClass().getName();
                // This is the first started activity after launch or after a return from the
                // background.
                if (activityCount == 0) {
                    AppUtils.log("切到前台");
                    if (act_name.equals("com.zenbevio.ads.MainActivity")) {
                        AppUtils.log("to showSplash 0");
                        Ads.showSplash();
                        splashShown = true;
                        // lastBackgroundTime only moves here when more than 1800 seconds have
                        // passed since it was last set.
                        if (AppUtils.currentTimeSeconds() - lastBackgroundTime > 1800) {
                            lastBackgroundTime = AppUtils.currentTimeSeconds();
                        }
                    }

                }
                else if (activityCount == 1) {
                    if (!splashShown) {
                        if (act_name.equals("com.zenbevio.ads.MainActivity")) {
                            AppUtils.log("to showSplash 1");
                            Ads.showSplash();
                            splashShown = true;
                        }
                    }
                }
                // The count is raised after the checks, so the branches above see the value from
                // before this activity started.
                activityCount = activityCount + 1;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                AppUtils.log(activity.getClass().getName() + " stopped");
                activityCount = activityCount - 1;
                if (activityCount == 0) {
                    AppUtils.log("切到后台");
                    // Both timestamps use the same seconds clock from AppUtils.
                    lastBackgroundTime = AppUtils.currentTimeSeconds();
                    Ads.setLastSplashTime(AppUtils.currentTimeSeconds());
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public Activity getCurrentActivity(){
            return currentActivity;
    }

    /**
     * Finds the running process whose pid matches this one. Returns null if context is null or no
     * entry matches.
     */
    public String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == android.os.Process.myPid()) {
                return process.processName;
            }
        }
        return null;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        instance = this;
        // Starts at launch time, so on a fresh start the 1800-second check in onActivityStarted
        // measures from here.
        lastBackgroundTime = AppUtils.currentTimeSeconds();

        initUuid();
            // The metadata result is discarded; a missing package only prints a stack trace.
            try {
                getPackageManager().getApplicationInfo(
                        getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Each extra process needs its own WebView data directory
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = getProcessName(this);
                if (!getPackageName().equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            }

        Ads.initM4399Sdk(this);
        // Registered after Ads is initialized, so only activities started from here on change
        // activityCount.
        registerActivityCallbacks();
        Activity act = this.getCurrentActivity();
        Log.d("GameAds MainApplication", act != null  ? "cur activity:"+ act.getLocalClassName() :"cur activity:null");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
