/*
 * Posts the device id, the current user's state and the saved login type to a fixed OAuth
 * endpoint, and hands the response, parsed as OauthModel, to the caller's callback.
 */
package cn.m4399.operate.extension.person;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

public class OauthHelper {

    private static final String oauthUrl = "https://m.gameapi.example/openapiv2/oauth.html";

    public static void requestOauth(final ResultCallback<OauthModel> callback) {
        Map<String, String> entity = new HashMap<>();
        entity.put("device", ActivityTracker.getInstance().deviceId());
        entity.put("state", ActivityTracker.getInstance().getUser().state);
        // When no "key_login_type" preference has been saved, the literal default is sent as the
        // source.
        entity.put("source", Preferences.getString("key_login_type", "4399"));

        NetworkRequest.post().url(oauthUrl).addBodyParams(entity).execute(OauthModel.class, callback);
    }
}
