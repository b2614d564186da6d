/*
 * Reads the auth page's JSON into a code, message and token, and answers whether it gave a usable
 * token or was cancelled.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The China Mobile auth page's answer: the token the game's server exchanges for the account,
 * or why there is none.
 */
class LoginAuthResult {
    /** The player left the auth page. */
    private static final int CANCELLED = 200020;

    int code;
    String message;
    String token;

    static LoginAuthResult parse(JSONObject json) {
        LoginAuthResult result = new LoginAuthResult();
        // A missing resultCode reads as 0 before ResultCodes.normalize sees it.
        result.code = ResultCodes.normalize(json.optInt("resultCode"), 3);
        result.message = json.optString("desc");
        result.token = json.optString("token");
        return result;
    }

    boolean isSuccess() {
        // A code of 0 alone is not enough; an empty token also counts as failure.
        return code == 0 && !TextUtils.isEmpty(token);
    }

    boolean isCancelled() {
        return code == CANCELLED;
    }

    @Override
    public String toString() {
        // The token is left out of this text.
        return "LoginAuthResult{code=" + code + ", message='" + message + "'}";
    }
}
