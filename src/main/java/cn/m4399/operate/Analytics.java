/*
 * Builds a GET request to the stats url for an event number, with the time, SDK version, game key
 * and device id. It sends the request and drops the answer. record adds a data parameter to that
 * request.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;

/**
 * The SDK's usage events, each a number, sent to the stats server; the result is ignored.
 */
public class Analytics {
    private static final String STAT_URL = "https://stats.example/c.jpg";

    /**
     * Sends only the common parameters of the event.
     */
    public static void track(int event) {
        send(request(event));
    }

    /**
     * An event with its data, such as a JSON text of what it concerns.
     */
    public static void record(int event, String data) {
        send(request(event).addParam("data", data));
    }

    /**
     * The time is the current wall clock in milliseconds. The game key is read from the operate
     * center's config on each call, so that config must already be set when an event is tracked.
     */
    private static NetworkRequest request(int event) {
        return NetworkRequest.get().url(STAT_URL)
                .addParam("time", String.valueOf(System.currentTimeMillis()))
                .addParam("sdk_version", ActivityTracker.getSdkVersion())
                .addParam("project", "operate")
                .addParam("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .addParam("event", String.valueOf(event))
                .addParam("device", ActivityTracker.getInstance().deviceId());
    }

    /**
     * The callback is empty on purpose: success and failure are handled the same, and nothing is
     * retried.
     */
    private static void send(NetworkRequest request) {
        request.execute(new ResultCallback<NetworkResponse>() {
            @Override
            public void onResult(AlResult<NetworkResponse> result) {
            }
        });
    }
}
