/*
 * Holds the data of a payment-blocking popup, filled from its JSON by parse(); every field starts
 * non-null, so an unparsed popup reads empty values.
 */
package cn.m4399.operate;

import cn.m4399.operate.fv.FvAction;

import org.json.JSONObject;

/**
 * The popup that stops a payment: its content (html), a tip, a detail link (where it leads) and
 * two buttons with their actions.
 */
class InterceptEntity {
    String content = "";
    String tips = "";
    RouterData detail = new RouterData();
    FvAction positiveAction = new FvAction();
    FvAction negativeAction = new FvAction();

    void parse(JSONObject json) {
        content = json.optString("content");
        tips = json.optString("tips");
        RouterData router = RouterData.of(json.optJSONObject("detail"));
        // A missing or unreadable detail object leaves an empty RouterData rather than null.
        detail = router == null ? new RouterData() : router;
        positiveAction = FvAction.of(json, "positive");
        negativeAction = FvAction.of(json, "negative");
    }
}
