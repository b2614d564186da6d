/*
 * Sends a stat URL with HttpClient and only logs the response body or error message under the STAT
 * tag; nothing reaches the caller.
 */
package com.elvatix.adunion.core.stat;

import lib.support.common.net.HttpClient;
import lib.support.common.net.ResponseCallback;
import lib.support.common.net.error.HttpError;
import lib.support.common.util.AdLoadLogger;

/**
 * 用来发送统计到服务器的类
 */
class StatRepository {
    /**
     * 统计到服务端
     *
     * @param url 统计地址
     */
    public static void statAdEventToServer(String url) {
        HttpClient.getInstance().request(url, new ResponseCallback<String>() {

            @Override
            public void onResponse(String response) {
                AdLoadLogger.log("STAT", response);
            }

            @Override
            public void onError(HttpError error) {
                // A null error is ignored so getMessage is never called on it.
                if (error == null)
                    return;

                AdLoadLogger.log("STAT", error.getMessage());
            }
        });
    }
}
