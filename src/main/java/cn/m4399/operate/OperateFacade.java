/*
 * A singleton entry point that gates the exclusive features behind one init. init runs once per
 * process: it configures and starts OperateCenter, and in its finish callback sets ready only when
 * the config enables exclusive features. Each open method then does nothing, and each query
 * returns false, until ready is set. openPayWithListener instead checks OperateApi.isInited
 * together with the exclusive flag.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.GameInfo;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public class OperateFacade {
    /**
     * Holder class: the instance is created the first time getInstance runs, with thread safety
     * from class initialization.
     */
    static class InstanceHolder {
        private static final OperateFacade instance = new OperateFacade();
    }

    public static OperateFacade getInstance() {
        return OperateFacade.InstanceHolder.instance;
    }

    /**
     * Static and never reset, so a second init call returns immediately even if the first one's
     * init failed or used another activity or config.
     */
    private static final AtomicBoolean initStarted = new AtomicBoolean(false);
    // Set once init has finished and the exclusive features are enabled.
    private static final AtomicBoolean ready = new AtomicBoolean(false);

    /**
     * Null-safe at each level; a missing config or exclusive part counts as disabled.
     */
    private boolean isExclusiveEnabled() {
        final GameInfo game = ActivityTracker.getInstance().config();

        return game != null && game.exclusive != null && game.exclusive.enabled;
    }

    /**
     * When exclusive features are off, task gets OK immediately; otherwise DialogGate decides,
     * possibly showing its flow first.
     */
    public void checkAndRun(final Activity activity, final ResultCallback<Void> task) {
        if (isExclusiveEnabled()) {
            DialogGate.checkThenRun(activity, task);
        } else {
            task.onResult(AlResult.OK);
        }
    }

    public void init(
            final Activity activity,
            final OperateConfig config,
            final OpeInitedListener listener)
    {
        // compareAndSet lets exactly one caller past, even when several threads call init at once.
        if (!OperateFacade.initStarted.compareAndSet(false, true)) return;

        final OperateCenter sdk = OperateCenter.getInstance();
        sdk.setConfig(config);
        sdk.init(activity, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean success, User user) {
                // ready depends only on the exclusive flag, not on success; the listener is
                // notified in both cases.
                if (isExclusiveEnabled()) {
                    ready.set(true);
                }

                if (listener != null) {
                    listener.onInitFinished();
                }
            }

            @Override
            public void onSwitchUserAccountFinished(boolean success, User user) { }

            @Override
            public void onUserAccountLogout(boolean success) { }
        });

        // Reported right after starting init, without waiting for onInitFinished.
        HeartbeatController.reportAction("APP_DID_FINISH_LAUNCHING");
    }

    /**
     * Before ready is set, the call is dropped and callback is never invoked.
     */
    public void openWithListener(String action, String value, OpeResultListener callback) {
        if (ready.get()) {
            DujiaActivity.getInstance().checkCode(action, value, callback);
        }
    }

    public void openModule(Activity activity, String module) {
        if (ready.get()) {
            DujiaActivity.getInstance().openActivity(activity, module);
        }
    }

    public boolean isDujiaEnabled() {
        return ready.get() && DujiaActivity.getInstance().isActivityEnabled();
    }

    public boolean hasDujiaActivities() {
        return ready.get() && DujiaActivity.getInstance().hasActivities();
    }

    public void openCenter(Activity activity) {
        if (ready.get()) {
            LauncherHelper.getInstance().launch(activity);
        }
    }

    public boolean isLauncherEnabled() {
        return ready.get() && LauncherHelper.getInstance().isEnabled();
    }

    public void openStore(Activity activity, String tabId) {
        if (ready.get()) {
            StoreHelper.getInstance().open(activity, tabId);
        }
    }

    public boolean isStoreEnabled() {
        return ready.get() && StoreHelper.getInstance().isEnabled();
    }

    public boolean isStorePending() {
        return ready.get() && StoreHelper.getInstance().isPending();
    }

    /**
     * Does not require ready; a finished OperateApi init with exclusive features enabled is
     * enough.
     */
    public void openPayWithListener(String method, String arg, OpeResultListener listener) {
        if (OperateApi.isInited() && isExclusiveEnabled()) {
            StoreHelper.getInstance().openWithListener(method, arg, listener);
        }
    }

    public void showGameDetail2(Activity activity) {
        if (ready.get()) {
            OperateCenter.getInstance().showGameDetail(activity);
        }
    }
}
