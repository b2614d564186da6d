package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ActivityTracker;

/**
 * Entry of a single-player game: init shows the game's protocol, and the game goes on once the
 * user has agreed to it (or had agreed before).
 */
public class SingleGame {
    public static void init(Activity activity, OperateConfig config, final OpeInitedListener listener) {
        OperateCenter.getInstance().setConfig(config);
        ActivityTracker.getInstance().setActivity(activity);
        GameProtocolManager.show(activity, config, new OpeResultListener() {
            @Override
            public void onResult(int code, String message) {
                listener.onInitFinished();
            }
        });
    }

    /**
     * Told when an earlier order of the player turns out paid, so the game delivers its goods.
     */
    public interface OnDeliveringGoodsListener {
        void onDeliveringGoods(String orderId);
    }
}
