/*
 * Shows a one-button notice over the current activity, and closes it after the given seconds
 * unless the player has already closed it. The notice is not shown if no live activity is tracked.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Tells the player that the account was seen in abnormal use: a notice with one button over the
 * game, which closes itself after the given seconds.
 */
class AbnormalNotice {

    static void show(String content, String button, int seconds) {
        Activity activity = ActivityTracker.getInstance().getActivity();
        // If there is no live activity, no dialog is made and no timer is posted.
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        final ConfirmDialog dialog = new ConfirmDialog(activity,
                new AbsDialog.DialogBuilder().setPositiveButton(button, null), content);
        dialog.show();
        // The timer runs on the main looper because the dialog must be dismissed on the UI thread.
        // The long multiply keeps large second counts from overflowing; 5 seconds becomes 5000 ms.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The player may have pressed the button before the timer fires, so the dialog is
                // only dismissed if it is still showing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }, seconds * 1000L);
    }
}
