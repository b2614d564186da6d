/*
 * Full-screen web fragment that hands its hosting activity to StatusBarCompat after the view is
 * created and again after each orientation change, as long as isFullScreen() returns true.
 * Subclasses can turn both calls off by overriding isFullScreen. makeTranslucent is a separate
 * helper that, only on API level 26, clears the window background and calls Activity's hidden
 * getActivityOptions and convertToTranslucent through reflection.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.ActivityOptions;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.StatusBarCompat;
import cn.m4399.operate.support.app.HtmlFragment;

import java.lang.reflect.Method;

public class HtmlFullScreenFragment extends HtmlFragment {

    @Override
    public void onOrientationChanged(int direction) {
        super.onOrientationChanged(direction);
        if (isFullScreen()) {
            StatusBarCompat.applyActivityCompat(getActivity());
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (isFullScreen()) {
            StatusBarCompat.adjustActivityWindow(getActivity());
        }
    }

    /**
     * Subclasses that return false skip both StatusBarCompat calls, in onViewCreated and in
     * onOrientationChanged.
     */
    protected boolean isFullScreen() {
        return true;
    }

    @SuppressWarnings({"unchecked"})
    protected void makeTranslucent(Activity activity) {
        // Only API level 26 gets past this check; every other version returns without touching the
        // window.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) return;

        try {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            activity.getWindow().getDecorView().setBackground(null);

            // For sdk 26
            Method f = Activity.class.getDeclaredMethod("getActivityOptions");
            f.setAccessible(true);
            Object options = f.invoke(activity);

            // Reflect the TranslucentConversionListener.
            Class<?>[] classes = Activity.class.getDeclaredClasses();
            int len = classes.length;
            Class<?> cls = null;
            // The loop does not break, so if several nested classes match, the last one found is
            // used.
            for (int i = 0; i < len; i++) {
                if (classes[i].getSimpleName().contains("TranslucentConversionListener")) {
                    cls = classes[i];
                }
            }
            // Invoke convertToTranslucent.
            Method m = Activity.class.getDeclaredMethod("convertToTranslucent",
                    cls, ActivityOptions.class);
            m.setAccessible(true);
            // A null listener is passed, so nothing is called back when the conversion finishes;
            // the options object read above is passed through unchanged.
            m.invoke(activity, null, options);
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }
}
