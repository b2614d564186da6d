/*
 * Opens the real-name page for the signed-in player's state and loads the prompt text shown to a
 * minor. open and verify both go through openPage, which shows BindIdCardFragment with the page
 * URL. verify then decides from the page's result and the tracker's refreshed user. Every method
 * reads ActivityTracker's current user, so a player must be signed in.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PromptData;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * The real-name check of anti-addiction: its page on the game's server, and the prompt a minor
 * sees before the name is submitted.
 */
public class AgaVerifier {
    private static final String PAGE_URL = "https://m.api.example/openapiv2/realname-page.html";
    private static final String PROMPT_URL = "https://m.api.example/openapiv2/realname-minorPrompt.html";

    /**
     * Opens the real-name page of the signed-in player (action wssfxx); the page binds the id card
     * on the server, and the player's state is read again when it reports.
     */
    public static void open(Activity activity) {
        // Nothing waits on the result; it is only logged.
        openPage(activity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                Logger.debug("Real name page: %s", result);
            }
        });
    }

    /**
     * The real-name check a stopped payment asks for: the page opens, and once the player is
     * real-named the dialog closes and the callback succeeds; otherwise the dialog stays and the
     * callback fails.
     */
    public static void verify(Activity activity, final AgaDialog dialog, final ResultCallback<Void> callback) {
        openPage(activity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // Both must hold: the page reported success, and the tracker's user now has
                // validateState 1. A success with any other state still fails.
                if (result.success() && ActivityTracker.getInstance().getUser().validateState == 1) {
                    dialog.dismiss();
                    callback.onResult(AlResult.OK);
                } else {
                    // Example: the page succeeds but validateState stays 0. The callback then
                    // fails with the page's own code and message, and the dialog stays open.
                    callback.onResult(new AlResult<Void>(result.code(), false, result.message()));
                }
            }
        });
    }

    private static void openPage(Activity activity, ResultCallback<Void> callback) {
        // Uri.encode escapes the state so characters such as & or = cannot break the query.
        String url = PAGE_URL + "?state=" + Uri.encode(ActivityTracker.getInstance().getUser().state);
        BindIdCardFragment.open(activity, true, OperateCenter.getInstance().getConfig().getOrientation(),
                ResUtils.getString("m4399_ope_auth_real_name_title"), url, callback);
    }

    /**
     * Posts the device id and the player's state. The parsed PromptData or the failure goes
     * straight to the callback.
     */
    static void loadMinorPrompt(ResultCallback<PromptData> callback) {
        ActivityTracker tracker = ActivityTracker.getInstance();
        NetworkRequest.post().url(PROMPT_URL)
                .addBodyParam("device", tracker.deviceId())
                .addBodyParam("state", tracker.getUser().state)
                .execute(PromptData.class, callback);
    }
}
