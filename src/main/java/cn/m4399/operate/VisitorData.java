package cn.m4399.operate;

import cn.m4399.operate.fv.FvAction;

import org.json.JSONObject;

/**
 * The popup a visitor (a player without real name) sees: title, message and two buttons.
 */
public class VisitorData {
    public String title = "";
    public String message = "";
    private FvAction positive = new FvAction();
    private FvAction negative = new FvAction();

    public void parse(JSONObject json) {
        title = json.optString("title");
        message = json.optString("message");
        positive = FvAction.of(json, "positive");
        negative = FvAction.of(json, "negative");
    }

    public String positiveText() {
        return positive.text;
    }

    public String negativeText() {
        return negative.text;
    }

    public FvAction positiveAction() {
        return positive;
    }

    public FvAction negativeAction() {
        return negative;
    }
}
