/*
 * Shows short toasts from any thread with the context of AppContext. On the main thread the toast
 * is shown at once; on any other thread it is posted to a handler bound to the main looper.
 */
package cn.m4399.operate.support;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts from any thread: they are shown on the main thread.
 */
public final class Toaster {
    /**
     * Bound to the main looper explicitly, so the class can be loaded from any thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Toaster() {
    }

    public static void show(int resId) {
        show(ResUtils.getString(resId));
    }

    public static void show(final CharSequence text) {
        Runnable toast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.context(), text, Toast.LENGTH_SHORT).show();
            }
        };
        // A toast needs a looper thread, so calls from other threads hand it to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            MAIN.post(toast);
        }
    }
}
