/*
 * Parses the server's answer to a submitted verification, judging success by the body's code
 * rather than the HTTP status.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The server's record of a submitted verification: 200 passed, 201 passed before.
 */
public class FaceVerifyRecord implements ResponseParser {
    private String orderId;

    public String orderId() {
        return orderId;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // A missing code field reads as 0 and counts as failure.
        int result = json.optInt("code");
        return result == 200 || result == 201;
    }

    @Override
    public void parse(JSONObject json) {
        // Reads an empty string when order_no is missing.
        orderId = json.optString("order_no");
    }
}
