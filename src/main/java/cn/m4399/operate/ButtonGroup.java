/*
 * Holds the buttons parsed from a JSON object's "buttons" array and exposes the first two, with
 * each button's text rendered from HTML. parseButtons must run before the getters return anything;
 * until then, or when the array has too few entries or the text is empty, the getters return null.
 */
package cn.m4399.operate;

import android.text.Html;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class ButtonGroup {
    //支持两个按钮的展示
    private ButtonInfo[] buttons;

    public ButtonInfo getFirstButton() {
        if (null != buttons && buttons.length > 0) {
            return buttons[0];
        }
        return null;
    }

    /**
     * The array is replaced only when "buttons" is present, so a missing key keeps the earlier
     * buttons. A non-object entry gives null from optJSONObject, and that null is passed on to
     * ButtonInfo.parse.
     */
    void parseButtons(JSONObject jsonObject) {
        JSONArray buttonArray = jsonObject.optJSONArray("buttons");

        if (buttonArray != null) {
            int length = buttonArray.length();

            buttons = new ButtonInfo[length];

            for (int i = 0; i < length; i++) {
                buttons[i] = new ButtonInfo();
                buttons[i].parse(buttonArray.optJSONObject(i));
            }
        }
    }

    public CharSequence getFirstButtonText() {
        if (null != buttons && buttons.length > 0) {
            if (!TextUtils.isEmpty(buttons[0].text))
                return Html.fromHtml(buttons[0].text);
        }
        return null;
    }

    public ButtonInfo getSecondButton() {
        if (null != buttons && buttons.length > 1) {
            return buttons[1];
        }
        return null;
    }

    public CharSequence getSecondButtonText() {
        if (null != buttons && buttons.length > 1) {
            if (!TextUtils.isEmpty(buttons[1].text))
                return Html.fromHtml(buttons[1].text);
        }
        return null;
    }

}
