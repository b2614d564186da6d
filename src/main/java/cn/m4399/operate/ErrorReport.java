/*
 * Collects the details of one failure as a JSON object through chained setters, then logs them and
 * sends them to the stats server in one GET. Every setter goes through put, which keeps null
 * values as JSON nulls and catches what JSONObject throws, so building a report never fails. A
 * later value under the same key replaces an earlier one. report reads the tag and details as they
 * stand at the call, so set everything first.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.util.Log;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;

import java.util.Map;

import org.json.JSONObject;

/**
 * A failure worth knowing about, logged and sent to the stats server: what failed (its tag), where,
 * and the details at hand. The result of sending is ignored.
 */
public class ErrorReport {
    private static final String STAT_URL = "https://stats.example/c.jpg";

    /**
     * Stays empty when tag is never called, and is then sent as an empty tag parameter.
     */
    private String tag = "";
    private final JSONObject details = new JSONObject();

    public ErrorReport tag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Where it failed: a name, or an object (such as an activity) named by its class.
     */
    public ErrorReport source(Object source) {
        // A String is kept and null becomes a JSON null; anything else is reduced to its simple
        // class name, so an instance of MainActivity is recorded as "MainActivity".
        return put("source", source instanceof String || source == null ? source : source.getClass().getSimpleName());
    }

    public ErrorReport intent(Intent intent) {
        return put("intent", intent == null ? null : intent.toUri(0));
    }

    public ErrorReport exception(Throwable e) {
        return put("exception", Log.getStackTraceString(e));
    }

    public ErrorReport code(int code) {
        return put("code", code);
    }

    public ErrorReport message(String message) {
        return put("message", message);
    }

    public ErrorReport url(String url) {
        return put("url", url);
    }

    /**
     * What was sent: a body string, or its parameters.
     */
    public ErrorReport request(Object request) {
        // A map becomes a nested JSON object so its entries stay keyed, rather than being stored
        // as the map itself; any other value goes in unchanged.
        return put("request", request instanceof Map ? new JSONObject((Map<?, ?>) request) : request);
    }

    public ErrorReport response(String response) {
        return put("response", response);
    }

    public ErrorReport extra(String key, Object value) {
        return put(key, value);
    }

    /**
     * More details: each entry of a map, or the value itself under "extra".
     */
    public ErrorReport extra(Object extras) {
        // Entries go to the top level with their keys made strings, so a map key such as "code"
        // replaces what code() set.
        if (extras instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) extras).entrySet()) {
                put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return this;
        }
        return put("extra", extras);
    }

    private ErrorReport put(String key, Object value) {
        try {
            // JSONObject.NULL keeps the key present in the output; a null key or a non-finite
            // number makes JSONObject throw, which is logged and the value dropped.
            details.put(key, value == null ? JSONObject.NULL : value);
        } catch (Exception e) {
            Logger.error(e);
        }
        return this;
    }

    public void report() {
        Logger.warn("error report %s: %s", tag, details);
        // The details travel as one serialized string parameter; the callback is empty, so a
        // failed send is neither retried nor noticed.
        NetworkRequest.get().url(STAT_URL)
                .addParam("time", String.valueOf(System.currentTimeMillis()))
                .addParam("sdk_version", ActivityTracker.getSdkVersion())
                .addParam("project", "operate_error")
                .addParam("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .addParam("device", ActivityTracker.getInstance().deviceId())
                .addParam("tag", tag)
                .addParam("details", details.toString())
                .execute(new ResultCallback<NetworkResponse>() {
                    @Override
                    public void onResult(AlResult<NetworkResponse> result) {
                    }
                });
    }
}
