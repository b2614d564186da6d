/*
 * Sends the two notice requests and parses their replies. fetchNotice posts the device id and the
 * current user's state to the notice endpoint, and NoticeInfo checks and parses the answer before
 * the caller's callback receives it. closeNotice posts the same pair plus a notice id on a new
 * thread and never reports the outcome. Both read identity from the ActivityTracker singleton at
 * call time, so getUser() must return a user then.
 */
package cn.m4399.operate.account.notice;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class NoticeApi {
    private final static String noticeUrl = "https://m.api.example/openapiv2/complaint-notice.html";
    private final static String closeNoticeUrl = "https://m.api.example/openapiv2/complaint-closeNotice.html";

    // close the given sys notice
    static void closeNotice(final int noticeId) {
        // The close request is fired with send() on a fresh thread and no callback, so the caller
        // is never told whether it went through.
        new Thread(new Runnable() {
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("device", ActivityTracker.getInstance().deviceId());
                map.put("state", ActivityTracker.getInstance().getUser().state);
                map.put("nid", String.valueOf(noticeId));

                NetworkRequest.post().url(closeNoticeUrl).addBodyParams(map).send();
            }
        }).start();
    }

    // fetch the current sys notice
    static void fetchNotice(ResultCallback<NoticeInfo> c) {
        Map<String, String> map = new HashMap<>();
        map.put("device", ActivityTracker.getInstance().deviceId());
        map.put("state", ActivityTracker.getInstance().getUser().state);

        NetworkRequest.post().url(noticeUrl).addBodyParams(map).execute(NoticeInfo.class, c);
    }

    /**
     * The notice info.
     */
    static class NoticeInfo implements ResponseParser {
        int id;
        String title;
        String content;

        @Override
        public boolean isSuccess(int state, final JSONObject resp) {
            // A reply counts as success only when "code" is 200 and a "result" key is present with
            // a non-null value.
            return resp.optInt("code") == 200 &&
                    !resp.isNull("result");
        }

        @Override
        public void parse(final JSONObject resp) {
            // Missing keys fall back to the opt defaults: 0 for id and "" for title and content.
            id = resp.optInt("id");
            title = resp.optString("title");
            content = resp.optString("content");
        }
    }
}
