/*
 * Holds a prompt configuration from the server, whose reply succeeds only when "code" is 200 and
 * "result" is true. parse reads display settings from "auto", or from "manual" when "auto" is
 * absent. It reads the success and not-commented toast texts from "comment". Button entities are
 * created only when one of the two settings objects exists.
 */
package cn.m4399.operate.comment;

import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

class CommentEntity implements ResponseParser, Serializable {
    CommentEntity.ButtonEntity topButtonEntity;
    CommentEntity.ButtonEntity negativeButtonEntity;
    CommentEntity.ButtonEntity positiveButtonEntity;
    boolean closeVisible;
    int times;
    int totalTimes;
    int cycle;
    String content;
    String unComment;
    String commentSuccess;

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        return new ResponseChecker()
                .expect(200, "code")
                .expectTrue("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        JSONObject jsonAuto = json.optJSONObject("auto");
        JSONObject jsonManual = json.optJSONObject("manual");
        if (jsonAuto != null) {
            parseButtonJson(jsonAuto);
        } else if (jsonManual != null) {
            parseButtonJson(jsonManual);
        }
        JSONObject jsonComment = json.optJSONObject("comment");
        if (jsonComment != null) {
            unComment = jsonComment.optString("not_comment");
            commentSuccess = jsonComment.optString("comment_success");
        }
    }

    private void parseButtonJson(JSONObject json) {
        // times caps per-day experience counts, totalTimes caps not-prompt days, and cycle is
        // passed to the TimeMachine task in CommentManager.
        times = json.optInt("times");
        totalTimes = json.optInt("total_times");
        cycle = json.optInt("cycle");
        content = json.optString("content");
        // Only the presence of a "btn_x" object matters; its contents are ignored.
        closeVisible = json.optJSONObject("btn_x") != null;
        JSONArray jsonArray = json.optJSONArray("buttons");
        topButtonEntity = new ButtonEntity();
        negativeButtonEntity = new ButtonEntity();
        positiveButtonEntity = new ButtonEntity();
        // Buttons are positional: index 0 is top, 1 negative and 2 positive. A short or missing
        // array, or a non-object element, leaves the remaining buttons with null name and func.
        if (jsonArray != null) {
            if (jsonArray.length() > 0) {
                topButtonEntity.parse(jsonArray.optJSONObject(0));
            }
            if (jsonArray.length() > 1) {
                negativeButtonEntity.parse(jsonArray.optJSONObject(1));
            }
            if (jsonArray.length() > 2) {
                positiveButtonEntity.parse(jsonArray.optJSONObject(2));
            }
        }
    }

    static class ButtonEntity implements Serializable {
        String name;
        String func;

        private void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            name = json.optString("name");
            func = json.optString("func");
        }
    }
}
