/*
 * Holds a bubble's message, button and router, parsed from one JSON object.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * An anti-addiction bubble: its message (html, whose links are handled), its button and the page
 * it leads to once a link is handled.
 */
public class BubbleInfo {
    public String message = "";
    public final ButtonInfo button = new ButtonInfo();
    public RouterData router;

    public void parse(JSONObject json) {
        message = json.optString("message");
        // An "button" key that is missing leaves the button with its empty defaults.
        button.parse(json.optJSONObject("button"));
        router = RouterData.of(json.optJSONObject("router"));
    }
}
