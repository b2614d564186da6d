/*
 * Extends ButtonInfo's parsing with the extra field, and gives a null-safe factory that reads a
 * nested button object by its key.
 */
package cn.m4399.operate.fv;

import cn.m4399.operate.ButtonInfo;

import org.json.JSONObject;

/**
 * A button of a face-verification or anti-addiction popup; a face_detect action carries the
 * detect parameter (extra) the verification is started with.
 */
public class FvAction extends ButtonInfo {
    public String extra = "";

    /**
     * The action under the key of a popup's JSON; an empty action when there is none.
     */
    public static FvAction of(JSONObject popup, String key) {
        FvAction action = new FvAction();
        // A null popup or a missing key leads to parse(null): ButtonInfo's fields keep their
        // defaults and extra stays "".
        action.parse(popup == null ? null : popup.optJSONObject(key));
        return action;
    }

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        if (json != null) {
            // optString gives "" when extra is absent, so extra is never null.
            extra = json.optString("extra");
        }
    }
}
