/*
 * Parses the auth page's JSON answer: result code, message and the access and auth codes.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The China Telecom auth page's answer: the access and auth codes the game's server exchanges for
 * the account, or why there are none.
 */
class CtAuthResult {
    String accessCode = "";
    String authCode = "";
    private int code = -1;
    private String message = "";

    /**
     * This never throws. Text that is not JSON gives a result with code -1, empty codes, and the
     * raw text as its message.
     */
    static CtAuthResult parse(String json) {
        CtAuthResult result = new CtAuthResult();
        try {
            JSONObject answer = new JSONObject(json);
            // A missing "result" gives -1, so the answer is not taken as a success.
            result.code = answer.optInt("result", -1);
            result.message = answer.optString("msg");
            JSONObject fields = answer.optJSONObject("data");
            if (fields != null) {
                result.accessCode = fields.optString("accessCode");
                result.authCode = fields.optString("authCode");
            }
        } catch (JSONException e) {
            result.message = json;
        }
        return result;
    }

    boolean isSuccess() {
        // Success needs both code 0 and a non-empty auth code. For example, result 0 with no
        // "data" still fails.
        return code == 0 && !TextUtils.isEmpty(authCode);
    }

    int getCode() {
        return code;
    }

    String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Only the code and message are shown; the access and auth codes are left out.
        return "CtAuthResult{code=" + code + ", message='" + message + "'}";
    }
}
