/*
 * Parses the answer of a session or anti-addiction check into its user info and next-check delay.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * What a check of the signed-in player's session answers: with userInfo, something the player
 * must see or do before playing on, which then finishes the login. As the anti-addiction check's
 * answer (AntiManager): codes 100 and 200 play on, 201 and 202 play on within limits, 203 signs in
 * again; userInfo holds the popups to show ("show" names the first of "popups"), and nextCheck
 * the seconds to the next check (0 for none).
 */
public class LoginData implements ResponseParser {
    public JSONObject userInfo;
    public int nextCheck;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // The code is read from the JSON itself and the code argument is ignored. Any other value,
        // or a missing code (read as 0), is not a success.
        int result = json.optInt("code");
        return result == 100 || result == 200 || result == 201 || result == 202 || result == 203;
    }

    @Override
    public void parse(JSONObject json) {
        // userInfo is null when user_info is absent, and nextCheck is 0 when next_check is absent.
        userInfo = json.optJSONObject("user_info");
        nextCheck = json.optInt("next_check");
    }
}
