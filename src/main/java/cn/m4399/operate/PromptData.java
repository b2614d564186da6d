/*
 * Holds the texts of the minor prompt shown before a real name is submitted: a title, a message
 * and two buttons. Only parse fills them in; before that, every getter returns an empty string.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The prompt a minor sees before the real name is submitted: title, message, and the confirm and
 * cancel buttons.
 */
public class PromptData implements ResponseParser {
    private String title = "";
    private String message = "";
    private final Button confirm = new Button();
    private final Button cancel = new Button();

    public String title() {
        return title;
    }

    public String message() {
        return message;
    }

    public Button confirmButton() {
        return confirm;
    }

    public Button cancelButton() {
        return cancel;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Besides code 200, the response must carry a non-null "result" object.
        return json.optInt("code") == 200 && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject json) {
        title = json.optString("title");
        message = json.optString("message");
        // The outer class can write Button.text directly because it is a nested class; code
        // outside can only read it.
        confirm.text = json.optString("confirm");
        cancel.text = json.optString("cancel");
    }

    public static class Button {
        /**
         * Stays empty until parse runs, so a button label is never null.
         */
        private String text = "";

        public String text() {
            return text;
        }
    }
}
