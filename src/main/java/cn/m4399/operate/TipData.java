/*
 * Holds one tip popup read from a JSON object. parse overwrites all four fields, and optString
 * gives "" for a missing key, matching the initial values.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A tip before another popup: its title, message and button, and the key of the popup it leads
 * to (nextKey).
 */
public class TipData {
    public String title = "";
    public String message = "";
    public String button = "";
    public String nextKey = "";

    public void parse(JSONObject json) {
        title = json.optString("title");
        message = json.optString("message");
        button = json.optString("button");
        nextKey = json.optString("next_key");
    }
}
