/*
 * The handler is made once, for the main looper. A runnable posted from another thread runs later,
 * so the caller can't count on it having run when the call returns.
 */
package lib.support.common.util;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadUtils {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private MainThreadUtils() {
    }

    /**
     * Runs at once on the main thread, else posts to it.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            HANDLER.post(runnable);
        }
    }
}
