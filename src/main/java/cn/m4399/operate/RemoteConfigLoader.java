/*
 * Exposes the download settings from the game info the tracker holds as a static JSON object. The
 * callback fires synchronously.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

import org.json.JSONObject;

/**
 * The download settings the game's server gave at init (GameInfo.download), for a "download"
 * action that comes back from the game box: its "url" is the app to download.
 */
class RemoteConfigLoader {
    static JSONObject config = new JSONObject();

    static void load(ResultCallback<JSONObject> callback) {
        JSONObject download = ActivityTracker.getInstance().config().download;
        // A missing download object is replaced by an empty one, so config is never null.
        config = download != null ? download : new JSONObject();
        // The result is always OK, even when there are no download settings.
        callback.onResult(new AlResult<>(AlResult.OK, config));
    }
}
