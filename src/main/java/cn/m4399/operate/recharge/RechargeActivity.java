/*
 * Hosts the recharge screens: it applies the configured orientation, resets the manager's pay
 * status to unknown, and cancels any pending recharge when it is destroyed.
 */
package cn.m4399.operate.recharge;

import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.AbsActivity;

public class RechargeActivity extends AbsActivity {

    /**
     * Guards cleanUp so that one instance cancels the recharge at most once.
     */
    private boolean cleanedUp = false;

    private void cleanUp() {
        if (!cleanedUp) {
            RechargeManager.getInstance().cancelRecharge();
            cleanedUp = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is applied before super.onCreate and skipped when no config is loaded.
        if (OperateCenter.getInstance().getConfig() != null) {
            setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        super.onCreate(savedInstanceState);

        // launchChannelPage sets a status before starting this activity, so this moves that status
        // off STATUS_PROCESSING, and the two-second check then sees the activity as started.
        RechargeManager.getInstance().getPayStatus().setCode(RechargeManager.STATUS_UNKNOWN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanUp();
    }
}
