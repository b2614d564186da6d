/*
 * Starts a single-player game in two parts that may end in either order: the protocol dialog and
 * the SDK's init. Both report to one GameStart, which records the agreement in a flag. It calls
 * the game's listener when the second of the two arrives, and only if init succeeded.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ActivityTracker;

/**
 * Entry of a single-player game: init shows the game's protocol, and the game goes on once the
 * user has agreed to it (or had agreed before) and init has ended (for a pad game, after its
 * purchase check).
 */
public class SingleGame {
    public static void init(Activity activity, OperateConfig config, final OpeInitedListener listener) {
        OperateCenter.getInstance().setConfig(config);
        ActivityTracker.getInstance().setActivity(activity);
        GameStart start = new GameStart(listener);
        // Registered before the protocol is shown, so the end of init reaches the same GameStart
        // that hears the agreement.
        OperateCenter.getInstance().setOnInitGlobalListener(start);
        GameProtocolManager.show(activity, config, start);
    }

    private static class GameStart implements OpeResultListener, OperateCenter.OnInitGlobalListener {
        private final OpeInitedListener listener;
        private boolean agreed;

        GameStart(OpeInitedListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(int code, String message) {
            agreed = true;
            // If init is already done, the agreement is the last step and the game goes on now;
            // otherwise onInitFinished does it later.
            if (SdkInitializer.isInited()) {
                listener.onInitFinished();
            }
        }

        @Override
        public void onInitFinished(boolean success, User user) {
            // A failed init never calls the listener, agreed or not.
            if (success && agreed) {
                listener.onInitFinished();
            }
        }

        @Override
        public void onSwitchUserAccountFinished(boolean success, User user) {
        }

        @Override
        public void onUserAccountLogout(boolean success) {
        }
    }

    /**
     * Told when an earlier order of the player turns out paid, so the game delivers its goods.
     */
    public interface OnDeliveringGoodsListener {
        void onDeliveringGoods(String orderId);
    }
}
