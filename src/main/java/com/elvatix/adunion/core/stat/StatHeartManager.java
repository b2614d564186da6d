/*
 * Sends a device heartbeat stat every INTERVAL seconds by posting a one-second tick to a Handler
 * and counting ticks. startHeart begins the tick chain once, setPause halts or resumes it, and
 * stopHeart ends it and unregisters the lifecycle callbacks that init registered. The callbacks
 * pause ticking when a target activity stops and resume it on the next activity start, so
 * background time isn't counted. Destroying a target activity stops the heartbeat.
 */
package com.elvatix.adunion.core.stat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import lib.support.common.util.ActivityUtils;
import lib.support.common.util.AdLogger;

/**
 * 心跳的管理类，负责定时发送心跳统计
 */
public final class StatHeartManager {
    private static final String TAG = "StatHeartManager";

    /**
     * Handler() binds to the looper of the thread that first calls getInstance, and every tick
     * runs there.
     */
    private Handler mHandle = new Handler();
    private boolean isPause = false;
    private int currentSecond = 0;
    private int interval = INTERVAL;
    private boolean isRunning = false; // 是否在运行的状态

    private Application application;

    /**
     * With one tick per second, 900 ticks puts a heartbeat about every 15 minutes.
     */
    private static final int INTERVAL = 900;

    /**
     * lazy load
     */
    private StatHeartManager() {}

    public static StatHeartManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final StatHeartManager INSTANCE = new StatHeartManager();
    }

    /**
     * 注册activity周期回调
     */
    private void registerActivityLifecycleCallbacks() {
        if (application != null) {
            application.registerActivityLifecycleCallbacks( lifecycleCallbacks );
        }
    }

    /**
     * 注销activity周期回调
     */
    private void unregisterActivityLifecycleCallbacks() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks( lifecycleCallbacks );
        }
    }

    public void init(Application application) {
        this.application = application;
        registerActivityLifecycleCallbacks();
    }

    /**
     * Set only when a target activity stops, so onActivityStarted resumes ticking only after such
     * a stop.
     */
    private boolean isFromBackGround;

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated( Activity activity, Bundle savedInstanceState ) {

        }

        @Override
        public void onActivityStarted( Activity activity ) {
            if (isFromBackGround) {
                StatHeartManager.getInstance().setPause(false);
                isFromBackGround = false;
            }
        }

        @Override
        public void onActivityResumed( Activity activity ) {

        }

        @Override
        public void onActivityPaused( Activity activity ) {

        }

        @Override
        public void onActivityStopped( Activity activity ) {
            if (!ActivityUtils.isTargetActivity(activity)) {
                return;
            }

            isFromBackGround = true;
            StatHeartManager.getInstance().setPause(true);
        }

        @Override
        public void onActivitySaveInstanceState( Activity activity, Bundle outState ) {

        }

        @Override
        public void onActivityDestroyed( Activity activity ) {
            if (!ActivityUtils.isTargetActivity(activity)) {
                return;
            }
            AdLogger.log(TAG, "exit app");
            StatHeartManager.getInstance().stopHeart();
        }
    };


    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            // A non-positive interval ends the chain and leaves it marked paused.
            if (interval <= 0) {
                mHandle.removeCallbacks(timeRunnable);
                isPause = true;
                return;
            }

            // currentSecond is kept across pauses, so a heartbeat fires after interval ticks of
            // foreground time, for example 600 before a pause plus 300 after.
            currentSecond++;
            if (currentSecond >= interval) { // 说明设置的心跳到了
                currentSecond = 0;
                AdLogger.log(TAG, "do stat heart");
                StatUtils.statDeviceHeartEvent();
            }
            // When paused, the current tick still counts but does not reschedule itself, which is
            // how the chain stops.
            if (!isPause) {
                mHandle.postDelayed(this, 1000);
            }
        }
    };

    /**
     * 设置是否停止，如果为true，则定时器停止，为false则开启定时器
     */
    public void setPause(boolean isPause) {
        this.isPause = isPause;
        if (!isPause) {
            // Any queued tick is removed first, so only one chain of ticks runs.
            mHandle.removeCallbacks(timeRunnable);
            mHandle.post(timeRunnable);
        }
    }

    /**
     * 开始心跳的统计，在请求到配置数据之后开始
     */
    public void startHeart() {
        if (isRunning) {
            return; // 已经开始启动的计时的则不会继续走
        }

        // Removing any queued tick before posting keeps a single tick chain even if setPause
        // already started one.
        mHandle.removeCallbacks(timeRunnable);
        mHandle.post(timeRunnable);
        isRunning = true;
        isPause = false;
    }

    /**
     * 停止心跳，退出应用时停止心跳
     */
    public void stopHeart() {
        // Resetting the count and clearing isRunning lets a later startHeart begin a fresh
        // 900-tick period; callbacks stay unregistered until init is called again.
        currentSecond = 0;
        mHandle.removeCallbacks(timeRunnable);
        isRunning = false;
        unregisterActivityLifecycleCallbacks();
    }
}
