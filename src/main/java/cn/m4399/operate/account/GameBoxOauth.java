/*
 * Runs the game-box side of login: launchGameBoxOauth sends an explicit intent to the game-center
 * app, and onActivityResult picks up its reply under request code 520. A successful reply yields a
 * refresh token and uid, which are exchanged for an OauthModel through
 * ActivityTracker.refreshOauth. When that model asks for verification, VerifyFlow collects a
 * captcha and the token is exchanged again by a direct POST, looping back through onOauthResult.
 * Cancellation, refresh failures, failed verification and models needing no verification all end
 * in LoginManager.handleOauthResult followed by finishing the host activity. The token and uid
 * travel through callback closures, and the class keeps no instance state.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.VerifyFlow;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.network.NetworkRequest;

class GameBoxOauth {
    private static final String REFRESH_URL =
            "https://m.api.example/openapiv2/oauth-getinfobyrefresh.html";

    /**
     * Request code matched in onActivityResult; replies under any other request code are ignored
     * there.
     */
    private static final int REQUEST_CODE_OAUTH = 520;

    /**
     * Extra key under which LoginManager passes the game-center intent action to the hosting
     * fragment.
     */
    static final String ACTION_OAUTH_KEY = "LoginRelayFragment.KEY_ACTION_OAUTH";

    /**
     * Reads uid as a string first and, if that throws, as a long turned into text; a missing extra
     * leaves it "". The reply's account type is stored under "key_login_type" before refreshing,
     * and that is the value LoginManager.isQuickLoginPreferred later reads.
     */
    private void handleOauthIntent(final Activity activity, Intent intent) {
        String uid = "";
        if (intent.hasExtra("uid")) {
            try {
                uid = intent.getStringExtra("uid");
            } catch (Exception e) {
                uid = String.valueOf(intent.getLongExtra("uid", 0));
            }
        }
        Preferences.putString2("key_login_type", intent.getStringExtra("account_type"));
        refreshOauthInfo(activity, intent.getStringExtra("refresh_token"), uid);
    }

    private void finishWithResult(Activity activity, AlResult<OauthModel> authResult) {
        LoginManager.getInstance().handleOauthResult(authResult);
        activity.finish();
    }

    /**
     * Expects a successful result with non-null data. When no verification is needed the result is
     * handed over as is; otherwise a failed verification is passed on wrapped as an OauthModel
     * failure, and a passed one triggers a second refresh carrying the captcha.
     */
    private void onOauthResult(final Activity activity, final AlResult<OauthModel> result,
            final String refreshToken, final String uid) {
        final OauthModel auth = result.data();
        if (!auth.needVerify()) {
            finishWithResult(activity, result);
            return;
        }

        new VerifyFlow().start(activity, auth.verifyModel, uid, new ResultCallback<RetValue>() {
            @Override
            public void onResult(AlResult<RetValue> verifyResult) {
                if (!verifyResult.success()) {
                    finishWithResult(activity, new AlResult<OauthModel>(verifyResult));
                } else {
                    refreshWithCaptcha(activity, refreshToken, uid, verifyResult.data());
                }
            }
        });
    }

    /**
     * Both branches keep refreshToken and uid so that a later captcha refresh can reuse them.
     */
    private void refreshOauthInfo(final Activity activity, final String refreshToken,
            final String uid) {
        ActivityTracker
                .getInstance()
                .refreshOauth(refreshToken, uid, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (result.success()) {
                            onOauthResult(activity, result, refreshToken, uid);
                        } else {
                            reportRefreshFailure(activity, result);
                        }
                    }
                });
    }

    /**
     * Posts the captcha as JSON, the same refresh token and the tracker's encoded device for uid
     * to REFRESH_URL. The response goes back through onOauthResult, so a response that again needs
     * verification starts another VerifyFlow.
     */
    private void refreshWithCaptcha(final Activity activity, final String refreshToken,
            final String uid, RetValue captcha) {
        ChainedMap params = new ChainedMap()
                .chain("captcha", captcha.jsonfy())
                .chain("refresh_token", refreshToken)
                .chain("device", ActivityTracker.getInstance().encodeDevice(uid));
        NetworkRequest.post()
                .url(REFRESH_URL)
                .addBodyParams(params)
                .execute(OauthModel.class, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (result.success()) {
                            onOauthResult(activity, result, refreshToken, uid);
                        } else {
                            reportRefreshFailure(activity, result);
                        }
                    }
                });
    }

    /**
     * Reports the failed refresh with its code and message, then still hands the failure to
     * LoginManager so the waiting login callback gets an answer, and closes the activity.
     */
    private void reportRefreshFailure(Activity activity, AlResult<OauthModel> result) {
        new ErrorReport()
                .tag("login.auth.refresh_token")
                .source(activity)
                .code(result.code())
                .message(result.message())
                .extra("game_box_version", AppUtils.gameBoxVersion())
                .extra("stage", "refresh")
                .report();

        LoginManager.getInstance().handleOauthResult(result);
        activity.finish();
    }

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.debug("After GameBox Oauth: requestCode: %s, resultCode: %s, Intent: %s",
                requestCode, resultCode,
                data == null ? "empty intent" : String.valueOf(data.getExtras()));
        // Results for other request codes belong to other callers and are left untouched.
        if (requestCode != REQUEST_CODE_OAUTH) {
            return;
        }

        // The udid extra is stored on the tracker before the intent is parsed and the refresh
        // starts.
        if (resultCode == Activity.RESULT_OK && data != null) {
            ActivityTracker.getInstance().setUdid(data.getStringExtra("udid"));
            handleOauthIntent(activity, data);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancelling in the game center becomes a failed result carrying the cancelled-login
            // message, and the activity finishes as in the other outcomes.
            finishWithResult(activity,
                    new AlResult<OauthModel>(18, false,
                            ResUtils.stringId("m4399_ope_account_login_user_cancelled")));
        } else {
            // Any other result code, or RESULT_OK with a null intent, is only reported, with stage
            // "parse".
            new ErrorReport()
                    .tag("login.auth.refresh_token")
                    .intent(data)
                    .code(resultCode)
                    .extra("game_box_version", AppUtils.gameBoxVersion())
                    .extra("stage", "parse")
                    .report();
        }
    }

    void launchGameBoxOauth(Fragment fragment, String action) {
        // setPackage makes the intent explicit, so only the game-center app can receive it.
        Intent intent = new Intent(action);
        intent.setPackage("com.m4399.gamecenter");

        // Extras come from the tracker's game config, device id, channel and current user's uid,
        // plus the game key from OperateCenter.
        ActivityTracker tracker = ActivityTracker.getInstance();
        intent.putExtra("client_id", tracker.config().game.clientId);
        intent.putExtra("game_id", tracker.config().game.id);
        intent.putExtra("device_id", tracker.deviceId());
        intent.putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        intent.putExtra("channel", tracker.channel());
        intent.putExtra("uid", tracker.getUser().uid);

        Activity activity = fragment.getActivity();
        Logger.debug("Use GameBox Intent, action=[%s], extra=[%s]", intent.getAction(),
                intent.getExtras());
        // Checked before starting because both startActivityForResult and the transition call use
        // this activity.
        if (!ActivityUtils.isAlive(activity)) {
            Logger.info("Use GameBox Intent, startGameBoxOauth activity invalid");
            return;
        }

        try {
            // Starting through the fragment routes the reply to the fragment's onActivityResult
            // under REQUEST_CODE_OAUTH. The pending transition is set right after the start call
            // so that it applies to this launch.
            fragment.startActivityForResult(intent, REQUEST_CODE_OAUTH);
            AppContext.TransitionAnim anim = AppContext.transitionAnim();
            activity.overridePendingTransition(anim.enterAnim, anim.exitAnim);
        } catch (Exception e) {
            Toaster.show(ResUtils.stringId("m4399_ope_game_box_start_error"));
            e.printStackTrace();
            new ErrorReport()
                    .tag("operate.gamebox.launch_app")
                    .intent(intent)
                    .exception(e)
                    .source(activity.getClass().getSimpleName())
                    .report();
        }
    }
}
