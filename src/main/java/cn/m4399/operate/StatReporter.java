/*
 * Sends a one-key stat as a GET request and returns at once. The caller's params are added after
 * the fixed ones: the time in milliseconds since the epoch, the project tag and the tracked device
 * id.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;

import java.util.Map;

/**
 * Sends the one-key stats to the stats server, with the time and the device; the result is
 * ignored.
 */
public final class StatReporter {
    private static final String STAT_URL = "https://stats.example/c.jpg";

    private StatReporter() {
    }

    public static void report(Map<String, String> params) {
        NetworkRequest.get().url(STAT_URL)
                .addParam("time", String.valueOf(System.currentTimeMillis()))
                .addParam("project", "onekey")
                .addParam("device", ActivityTracker.getInstance().deviceId())
                .addParams(params)
                .execute(new ResultCallback<NetworkResponse>() {
                    // An empty callback, so nothing is retried or logged when the request fails.
                    @Override
                    public void onResult(AlResult<NetworkResponse> result) {
                    }
                });
    }
}
