/*
 * Handles the retry button of the network error dialog by fetching the game protocol again with
 * the same activity and config.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Fetches the game protocol again from the network error dialog, which stays open until a
 * definite answer comes.
 */
class RetryClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final OperateConfig config;

    RetryClickListener(Activity activity, OperateConfig config) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog goes along with the shared static listener, so the same protocol callback
        // hears the retried result.
        GameProtocolManager.fetchProtocol(activity, config, GameProtocolManager.listener, dialog);
    }
}
