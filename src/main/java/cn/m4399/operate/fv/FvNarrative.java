/*
 * Holds a narrative's title, message and two FvAction buttons; the defaults and optString keep
 * every field non-null, whether parsed or not.
 */
package cn.m4399.operate.fv;

import org.json.JSONObject;

/**
 * A popup that explains something (why the face is checked...), with two buttons.
 */
public class FvNarrative {
    public String title = "";
    public String message = "";
    public FvAction positiveAction = new FvAction();
    public FvAction negativeAction = new FvAction();

    /**
     * A null object leaves the narrative empty.
     */
    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        title = json.optString("title");
        message = json.optString("message");
        // Missing positive or negative keys give empty actions through FvAction.of.
        positiveAction = FvAction.of(json, "positive");
        negativeAction = FvAction.of(json, "negative");
    }
}
