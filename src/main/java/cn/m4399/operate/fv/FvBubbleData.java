/*
 * Parses a bubble's message and its action button from JSON; json must be non-null, since parse
 * reads it directly, while a missing action key gives an empty action.
 */
package cn.m4399.operate.fv;

import org.json.JSONObject;

/**
 * A face-verification bubble: a message and the action of its button.
 */
public class FvBubbleData {
    public String message = "";
    public FvAction action = new FvAction();

    public void parse(JSONObject json) {
        message = json.optString("message");
        action = FvAction.of(json, "action");
    }
}
