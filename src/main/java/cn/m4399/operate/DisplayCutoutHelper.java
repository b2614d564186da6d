/*
 * Detects whether the screen has a display cutout. It briefly shows an invisible full-width dialog
 * in short-edges cutout mode and reads its root window insets once laid out. The result is stored
 * in the static hasCutout flag. On request, the cutout's size is measured from its first bounding
 * rectangle and passed to a callback. The remaining methods apply the same cutout mode, or the
 * shared activity and dialog adjustments from AppActivityUtils.
 */
package cn.m4399.operate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppActivityUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.P)
class DisplayCutoutHelper {
    /**
     * Shared by all instances. It stays false until a detection run gets insets.
     */
    static boolean hasCutout;

    private int getCutoutMode() {
        return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    private AbsDialog createHiddenDialog(Activity activity) {
        AbsDialog dialog = new AbsDialog(activity, new AbsDialog.DialogBuilder()
                .width(-1)
                .theme(ResUtils.style("m4399.Operate.Theme.Dialog.Fullscreen"))
                .layout(ResUtils.layoutId("m4399_ope_support_dialog_confirm_message"))) {
            @Override
            protected void initView() {

            }

            @Override
            protected void initData() {

            }
        };

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Zero alpha keeps the probe dialog invisible, and the cutout mode lets its window reach
        // into the cutout so the insets report it. The dialog is shown at once because insets
        // exist only for an attached window.
        lp.alpha = 0;
        applyCutoutMode(lp);
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        return dialog;
    }

    private void measureCutout(DisplayCutout cutout, ResultCallback<Integer> callback) {
        AlResult<Integer> result;
        int widthCutout = 0;
        if (cutout != null) {
            List<Rect> rects = cutout.getBoundingRects();
            if (rects.size() > 0) {
                if (OperateCenter.getInstance().getConfig().isPortrait()) {
                    // Only the first rectangle is used: its horizontal extent in portrait,
                    // otherwise its vertical extent. For example, left 400 and right 680 give 280.
                    widthCutout = rects.get(0).right - rects.get(0).left;
                } else {
                    widthCutout = rects.get(0).bottom - rects.get(0).top;
                }
            }

            result = new AlResult<Integer>(AlResult.OK, widthCutout);
        } else {
            // No cutout yields BAD with width 0.
            result = new AlResult<Integer>(AlResult.BAD, widthCutout);
        }
        callback.onResult(result);
    }

    void detectCutoutWidth(final Activity activity, final ResultCallback<Integer> callback, final boolean measure) {
        final AbsDialog dialog = createHiddenDialog(activity);

        final View decorView = dialog.getWindow().getDecorView();

        final AtomicBoolean done = new AtomicBoolean(false);

        if (decorView != null) {
            // Posting waits until the decor view is attached and laid out, when
            // getRootWindowInsets can return values. If insets are null or measure is false, the
            // callback is never called.
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    WindowInsets insets = decorView.getRootWindowInsets();
                    if (insets != null) {
                        hasCutout = insets.getDisplayCutout() != null;
                        if (measure) {
                            measureCutout(insets.getDisplayCutout(), callback);
                        }
                    }
                    dialog.dismiss();
                    done.set(true);
                }
            });
        }

        // Dismiss the dialog 1s later if the insets check has not run.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fallback after 1000 ms in case the posted check never ran. The callback is not
                // called on this path.
                if (!done.get()) {
                    dialog.dismiss();
                }
            }
        }, 1000);
    }

    void fitDialog(Dialog dialog) {
        AppActivityUtils.applyToDialog(dialog);
    }

    void applyCutoutMode(WindowManager.LayoutParams lp) {
        lp.layoutInDisplayCutoutMode = getCutoutMode();
    }

    void fitActivity(Activity activity) {
        AppActivityUtils.applyToActivity(activity);
    }
}
