/*
 * Sends the login-related HTTP requests. It posts to the oauth endpoint to get an OauthModel,
 * either for a known user's state or to build the login page, and it checks URLs with HEAD
 * requests. validateAccountUrl starts a two-step chain: it checks the main URL,
 * UrlValidateCallback checks the backup URL if that fails, and BackupValidateCallback delivers the
 * final String result. Failed HEAD checks and failed login-page requests go to ErrorReport before
 * the caller's callback runs.
 */
package cn.m4399.operate.account;

import android.os.Build;

import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;

import java.util.HashMap;
import java.util.Map;

class LoginWebRequester {

    private static final String oauthUrl = "https://m.gameapi.example/openapiv2/oauth.html";

    /**
     * Posts the device id, the user's state and the stored login type, which defaults to "acme"
     * when none is saved. The response is parsed into OauthModel and handed to the callback
     * unchanged.
     */
    void requestOauthInfo(UserModel user, final ResultCallback<OauthModel> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", ActivityTracker.getInstance().deviceId());
        params.put("state", user.state);
        params.put("source", Preferences.getString("key_login_type", "acme"));

        NetworkRequest.post().url(oauthUrl).addBodyParams(params)
                .execute(OauthModel.class, callback);
    }

    void validateUrl(final String tag, final String url,
                     final ResultCallback<Void> callback) {
        // Only API levels above KITKAT (19) send the HEAD request. On KITKAT and below the
        // callback gets OK at once, with no network call.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            NetworkRequest.head().url(url)
                    .execute(new ResultCallback<NetworkResponse>() {
                        @Override
                        public void onResult(AlResult<NetworkResponse> result) {
                            if (result.success()) {
                                callback.onResult(AlResult.OK);
                            } else {
                                // The failure is reported under the caller's tag, so main and
                                // backup checks stay apart in reports, and then BAD is passed on.
                                new ErrorReport().tag(tag).url(url).code(result.code())
                                        .message(result.message()).report();

                                callback.onResult(AlResult.BAD);
                            }
                        }
                    });
        } else {
            // Older systems skip the check.
            callback.onResult(AlResult.OK);
        }
    }

    void requestLoginPage(final boolean promptUser,
                          final ResultCallback<OauthModel> callback) {
        final Map<String, String> params = new HashMap<>();
        final ActivityTracker tracker = ActivityTracker.getInstance();
        params.put("device", tracker.deviceId());
        params.put("usernames", AccountHistory.loadAccounts());
        // The state field is sent only when promptUser is true. Otherwise the request carries only
        // the device id, the saved account names and the top_bar flag.
        if (promptUser) params.put("state", tracker.getUser().state);
        params.put("top_bar", "1");

        NetworkRequest.post().url(oauthUrl).addBodyParams(params)
                .execute(OauthModel.class, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        // Network errors are not reported, only other failures, and the report
                        // includes all request params. The callback is reached in every case
                        // unless it is null.
                        if (!result.success() && !result.isNetworkError()) {
                            new ErrorReport().tag("login.web.request_url").code(result.code())
                                    .message(result.message()).extra(params).report();
                        }

                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                });
    }

    void validateAccountUrl(final String mainUrl, final String backupUrl,
                            final ResultCallback<String> callback) {
        // This tag marks errors from the main check; the backup check uses its own tag in
        // UrlValidateCallback.
        final String tag = "login.web.validate_main";
        // Validate the main url first, then the backup one.
        validateUrl(tag, mainUrl, new UrlValidateCallback(this, callback, mainUrl, backupUrl));
    }
}
