/*
 * Holds the real-name popup's title, message and two button actions, filled from server JSON by
 * parse.
 */
package cn.m4399.operate;

import cn.m4399.operate.fv.FvAction;

import org.json.JSONObject;

/**
 * The real-name popup: its title and message above the name and id card form, and two buttons
 * with their actions.
 */
public class InfoData {
    /**
     * The defaults keep every field non-null before parse is called.
     */
    public String title = "";
    public String message = "";
    public FvAction positiveAction = new FvAction();
    public FvAction negativeAction = new FvAction();

    public void parse(JSONObject json) {
        // Missing keys read as empty strings, replacing the defaults.
        title = json.optString("title");
        message = json.optString("message");
        positiveAction = FvAction.of(json, "positive");
        negativeAction = FvAction.of(json, "negative");
    }
}
