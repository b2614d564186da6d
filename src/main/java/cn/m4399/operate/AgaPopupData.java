/*
 * Holds the parsed parts of a server popup. The positive and negative actions are kept private and
 * read through the accessors for their text and action.
 */
package cn.m4399.operate;

import cn.m4399.operate.fv.FvAction;

import org.json.JSONObject;

/**
 * An anti-addiction notice (play time, hours of play): title, message, a link to the rules
 * (router) and two buttons.
 */
public class AgaPopupData {
    public String title = "";
    public String message = "";
    public RouterData router;
    /**
     * The actions start non-null, so their text can be read before parse runs.
     */
    private FvAction positive = new FvAction();
    private FvAction negative = new FvAction();

    /**
     * With org.json, a missing title or message becomes an empty string, not null. parse replaces
     * all five fields each time it is called.
     */
    public void parse(JSONObject json) {
        title = json.optString("title");
        message = json.optString("message");
        router = RouterData.of(json.optJSONObject("router"));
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
