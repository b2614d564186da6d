/*
 * Base for anti-addiction popups: a close broadcast dismisses the dialog while it is started, and
 * subclasses fill bindContent.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.operate.support.app.ActionDialog;

/**
 * An anti-addiction popup that closes when ACTION_CLOSE is broadcast, as a newer popup that
 * takes its place does; its content is bound in bindContent.
 */
class CloseDialog extends ActionDialog {
    static final String ACTION_CLOSE = "cn.m4399.operate.anti.ACTION_CLOSE";

    /**
     * Any ACTION_CLOSE broadcast closes every started CloseDialog at once.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };

    CloseDialog(Activity activity, DialogBuilder builder) {
        super(activity, builder);
    }

    @Override
    protected void initView() {
        // Subclasses put their content in bindContent, which runs here when the view is set up.
        bindContent();
    }

    protected void bindContent() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered from onStart and removed in onStop, so only a started dialog responds. The
        // application context keeps registration independent of the activity.
        getContext().getApplicationContext().registerReceiver(closeReceiver, new IntentFilter(ACTION_CLOSE));
    }

    @Override
    protected void onStop() {
        try {
            getContext().getApplicationContext().unregisterReceiver(closeReceiver);
        } catch (IllegalArgumentException ignored) {
            // Not registered: the dialog never started.
        }
        super.onStop();
    }
}
