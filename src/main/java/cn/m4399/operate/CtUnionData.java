/*
 * Parses the pre-login's JSON answer into a result code, message and access code.
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The China Telecom pre-login's answer: its code (0 is success) and the access code of the SIM's
 * number. A new one, before any answer, is not a success.
 */
class CtUnionData {
    int resultCode = -1;
    String accessCode = "";
    private String message = "";

    /**
     * This never throws. Text that is not JSON keeps resultCode -1 and becomes the message.
     */
    static CtUnionData parse(String json) {
        CtUnionData data = new CtUnionData();
        try {
            JSONObject answer = new JSONObject(json);
            // A missing "result" gives -1, which is not a success.
            data.resultCode = answer.optInt("result", -1);
            data.message = answer.optString("msg");
            JSONObject fields = answer.optJSONObject("data");
            if (fields != null) {
                data.accessCode = fields.optString("accessCode");
            }
        } catch (JSONException e) {
            data.message = json;
        }
        return data;
    }

    boolean isSuccess() {
        // Only the code is checked; an empty access code with result 0 still counts as success.
        return resultCode == 0;
    }

    String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // The access code is left out of the text.
        return "CtUnionData{resultCode=" + resultCode + ", message='" + message + "'}";
    }
}
