/*
 * Caches the one-key ClientConfig. request answers from the cache at once or loads from the
 * server; load stores only successful results, and cancel empties the cache.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * Loads the game's one-key settings from its server and keeps them until a login fails.
 */
class ConfigRequester {
    private static final String CONFIG_URL = "https://m.gameapi.example/openapiv2/onekey-config.html";

    private ClientConfig config;

    void load(final ResultCallback<ClientConfig> callback) {
        NetworkRequest.post().url(CONFIG_URL)
                .addBodyParam("client_id", LoginFacade.getInstance().getAppId())
                .addBodyParam("device", ActivityTracker.getInstance().deviceId())
                .execute(ClientConfig.class, new ResultCallback<ClientConfig>() {
                    @Override
                    public void onResult(AlResult<ClientConfig> result) {
                        // A failed load keeps the cache as it was, and the caller gets the result
                        // either way.
                        if (result.success()) {
                            config = result.data();
                        }
                        callback.onResult(result);
                    }
                });
    }

    /**
     * The settings kept, or newly loaded ones.
     */
    void request(ResultCallback<ClientConfig> callback) {
        if (config != null) {
            // A cached answer comes synchronously, on the caller's thread, wrapped as OK. It is
            // the same ClientConfig object, so its provider cursor carries over.
            callback.onResult(new AlResult<>(AlResult.OK, config));
        } else {
            load(callback);
        }
    }

    /**
     * Drops the settings kept, so the next request loads them again.
     */
    void cancel() {
        config = null;
    }
}
