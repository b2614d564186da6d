/*
 * Entry point of the authentication flow. A user whose state was skipped earlier gets 53 at once.
 * Otherwise it posts the device id and user state behind a progress dialog, parses the reply into
 * AuthConfig, and then either reports a result directly or shows the matching dialog. A dialog
 * that ends as auditing while its main button is not a close button starts the whole launch again,
 * so the next config decides what the user sees.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashSet;

public class AuthLauncher {
    private static final String CONFIG_URL = "https://api.operate.example/openapiv2/flex-index.html";
    /**
     * User states whose dialog was skipped, shared with AuthDialog's skip button and kept for as
     * long as the class stays loaded.
     */
    static final HashSet<String> skippedStates = new HashSet<String>();

    private void handleConfig(final Activity activity, final AuthConfig config,
                              final OpeResultListener listener) {
        // A passed status needs no dialog.
        if (config.resultCode == 50) {
            reportResult(listener, 50, ResUtils.stringId("m4399_ope_auth_logic_passed"));
        } else if (config.mainButton != null) {
            DialogFactory.createDialog(activity, config, new OpeResultListener() {
                @Override
                public void onResult(int code, String msg) {
                    Logger.debug("///===/// Authentication: %d, %s", code, msg);
                    // Example: an AndDialog whose first step returns 54 finishes with 54. Its main
                    // button is not "close", so launch runs again and a fresh request fetches the
                    // next config. That config might produce an AuditDialog whose close main
                    // button then lets 54 through to the caller.
                    if (!(code == 54 && !config.mainButton.isClose())) {
                        listener.onResult(code, msg);
                    } else {
                        launch(activity, listener);
                    }
                }
            }).show();
        } else {
            reportResult(listener, 57, ResUtils.stringId("m4399_ope_auth_logic_miss_config"));
        }
    }

    private void reportResult(OpeResultListener listener, int code, int resId) {
        listener.onResult(code, ResUtils.getString(resId));
    }

    public void launch(final Activity activity, final OpeResultListener listener) {
        String state = ActivityTracker.getInstance().getUser().state;

        if (skippedStates.contains(state)) {
            reportResult(listener, 53, ResUtils.stringId("m4399_ope_auth_logic_skip"));
            return;
        }

        final ProgressDialog progress = ProgressDialog.create(activity,
                ResUtils.stringId("m4399_ope_loading"));

        NetworkRequest.post().url(CONFIG_URL)
                .addBodyParam("device", ActivityTracker.getInstance().deviceId())
                .addBodyParam("state", ActivityTracker.getInstance().getUser().state)
                .execute(AuthConfig.class, new ResultCallback<AuthConfig>() {
                    @Override
                    public void onResult(AlResult<AuthConfig> result) {
                        progress.dismiss();

                        if (result.success()) {
                            handleConfig(activity, result.data(), listener);
                        } else {
                            // Request or check failures are reported as 57, carrying the request's
                            // own message.
                            listener.onResult(57, result.message());
                        }
                    }
                });
    }
}
