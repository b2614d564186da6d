/*
 * Holds a server button's type, popup key and text, parsed from JSON. Keys that are missing become
 * empty strings.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A button the server describes: its text and what it does (type), with the popup it opens
 * (showKey) when its type is new_popups.
 */
public class ButtonInfo {
    public String type = "";
    public String showKey = "";
    public String text = "";

    /**
     * A null object leaves the button empty.
     */
    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        type = json.optString("type");
        showKey = json.optString("show_key");
        text = json.optString("text");
    }
}
