/*
 * Parses the pay server's answer about the player into the VIP level string.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * What the pay server tells about the player for an amount: the player's VIP level.
 */
public class PayOptions implements ResponseParser {
    public String level = "";

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Success is judged only by the body's "code" field; the HTTP code parameter is ignored.
        return json.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject json) {
        // An absent level gives an empty string.
        level = json.optString("level");
    }
}
