/*
 * Lets an activity's or a dialog's window draw under the display cutout. Both entry points take
 * the window and hand it to applyToWindow, which does nothing below Android P or without a window.
 */
package cn.m4399.operate.support.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Lets full-screen windows lay their content out under the display cutout (Android P and later).
 */
@TargetApi(Build.VERSION_CODES.P)
public final class AppActivityUtils {
    private AppActivityUtils() {
    }

    public static void applyToActivity(Activity activity) {
        applyToWindow(activity.getWindow());
    }

    public static void applyToDialog(Dialog dialog) {
        applyToWindow(dialog.getWindow());
    }

    private static void applyToWindow(Window window) {
        // The layoutInDisplayCutoutMode field only exists from P, so older devices return here.
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        // SHORT_EDGES lets content extend into the cutout on the short edges of the screen.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
        View decor = window.getDecorView();
        // The flags are ORed in so that flags set earlier stay. Together they lay the content out
        // behind the status bar while keeping the insets stable.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
