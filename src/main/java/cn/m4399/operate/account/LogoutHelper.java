/*
 * Ends a user's session locally and tells the server with a POST to the logout endpoint whose
 * response is ignored. logoutUser works on a given user: it reports only a valid user, clears the
 * session store if there is one, and clears AccountLauncher's session only when emitEvents is set.
 * logout works on the tracker's current user and also resets the SDK user, clears the login cache
 * and notifies the global listener, in that order.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.User;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;

import java.util.HashMap;
import java.util.Map;

class LogoutHelper {
    private static final String logoutUrl = "https://m.gameapi.example/openapiv2/oauth-out.html";

    /**
     * The device field is encoded with the user's uid, unlike logout, which sends the plain device
     * id. The empty callback discards the result.
     */
    private static void reportLogout(final UserModel user) {
        final Map<String, String> params = new HashMap<>();
        params.put("device", ActivityTracker.getInstance().encodeDevice(user.uid));
        params.put("state", user.state);

        NetworkRequest.post().url(logoutUrl).addBodyParams(params)
                .execute(new ResultCallback<NetworkResponse>() {
                    @Override
                    public void onResult(AlResult<NetworkResponse> result) {
                    }
                });
    }

    /**
     * Logs out the given user.
     *
     * @param user the user to log out
     */
    static void logoutUser(UserModel user, boolean emitEvents) {
        if (user.isValid()) {
            LogoutHelper.reportLogout(user);
        }

        // The session store can be null, so it is checked before clearing.
        if (ActivityTracker.getInstance().getSessionStore() != null) {
            ActivityTracker.getInstance().getSessionStore().clear();
        }

        if (emitEvents) AccountLauncher.clearSession();
    }

    /**
     * Logs out the current user.
     *
     * @param emitEvents passed on to the global logout listener
     */
    static void logout(boolean emitEvents) {
        final UserModel user = ActivityTracker.getInstance().getUser();

        // Clearing the session store and notifying the server happen only for a valid user; the
        // local reset below runs in every case.
        if (user.isValid()) {
            if (ActivityTracker.getInstance().getSessionStore() != null) {
                ActivityTracker.getInstance().getSessionStore().clear();
            }

            // Emit logout to server:
            Map<String, String> params = new HashMap<>();
            params.put("device", ActivityTracker.getInstance().deviceId());
            params.put("state", user.state);

            NetworkRequest.post().url(logoutUrl).addBodyParams(params)
                    .execute(JsonResponse.class, new ResultCallback<JsonResponse>() {
                        @Override
                        public void onResult(AlResult<JsonResponse> result) {
                        }
                    });
        }

        // Clean session.
        AccountLauncher.clearSession();

        // The SDK user is replaced with an empty User before the login cache is cleared and the
        // listener gets emitEvents.
        SdkInitializer.onUserChanged(false, new User());
        ActivityTracker.getInstance().getLoginCache().clear();
        OperateCenter.getInstance().getOnInitGlobalListener().onUserAccountLogout(emitEvents);

        // Runs after onUserChanged, so the id read here is whatever the tracker holds after that
        // reset.
        AccountStore.remove(ActivityTracker.getInstance().currentUserId());
    }

}
