/*
 * Wraps the captcha page's answer object so it can be sent back as JSON text.
 */
package cn.m4399.operate.account.verify;

import org.json.JSONObject;

/**
 * The player's answer to a captcha, as the captcha page gave it; it goes back to the server with
 * the request the captcha was asked for.
 */
public class RetValue {
    private final JSONObject value;

    RetValue(JSONObject value) {
        this.value = value;
    }

    /**
     * Serializes the object exactly as the page gave it.
     */
    public String jsonfy() {
        return value.toString();
    }
}
