/*
 * Holds the mark strings for the dujia statistics project. Each call to reportMark sends one mark
 * as a GET request to a stats endpoint, tagged with the current time, SDK version, game key and
 * device id.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;

public class DujiaStatKeys {
    // CDKEY
    public static final String CDKEY_YXH = "dujia-cdkey-yxh";
    public static final String CDKEY_JH = "dujia-cdkey-jh";

    // UPDATE
    public static final String UPDATE_YXH_ACTION = "dujia-update-yxh-action";
    public static final String UPDATE_YXH_LABEL = "dujia-update-yxh-label";
    public static final String UPDATE_YXH_WAP_URL_NULL = "dujia-update-yxh-wap_url_null";
    public static final String UPDATE_WAP = "dujia-update-wap";
    public static final String UPDATE_INSIDE_DOWNLOAD = "dujia-update-inside-download";
    public static final String UPDATE_INSIDE_INSTALL = "dujia-update-inside-install";
    public static final String UPDATE_GAME = "dujia-update-game";

    // ACTIVITY
    public static final String ACTIVITY_YXH = "dujia-activity-yxh";
    public static final String ACTIVITY_WAP = "dujia-activity-wap";

    /**
     * Reports a statistics mark of the dujia project.
     */
    public static void reportMark(String mark) {
        // The request carries the mark together with a millisecond timestamp from
        // System.currentTimeMillis, the game key from the operate center's config and the
        // tracker's device id; the platform and project values are fixed.
        NetworkRequest.get().url("https://stats.example/c.jpg")
                .addParam("time", String.valueOf(System.currentTimeMillis()))
                .addParam("sdk_version", ActivityTracker.getSdkVersion())
                .addParam("project", "dujia")
                .addParam("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .addParam("mark", mark)
                .addParam("udid", ActivityTracker.getInstance().deviceId())
                .addParam("platform", "android")
                .execute(new ResultCallback<NetworkResponse>() {
                    @Override
                    public void onResult(AlResult<NetworkResponse> data) {
                        // do nothing
                    }
                });
    }
}
