/*
 * Posts and cancels runnables on the main thread through one shared Handler. cancel removes every
 * pending post of that exact Runnable instance, so callers must keep the same reference.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

public class MainHandler {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

}
