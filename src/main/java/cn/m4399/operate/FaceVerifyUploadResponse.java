/*
 * Judges the server's answer to an uploaded result by the body's code field; nothing else in the
 * body is read.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * Used as the parser type for FaceVerifyUploader's requests.
 */
class FaceVerifyUploadResponse implements ResponseParser {
    static final int CODE_CREATED = 201;

    /**
     * Matches the HTTP status passed in, not the code field of the response body.
     */
    public static boolean isCreated(int code) {
        // Compares only the value given with 201.
        return code == CODE_CREATED;
    }

    @Override
    public boolean isSuccess(int code, JSONObject obj) {
        // A missing code field reads as 0, so a body without one counts as a failure; 200 and 201
        // are both treated as success.
        int code4399 = obj.optInt("code");
        return code4399 == 200 || code4399 == CODE_CREATED;
    }

    @Override
    public void parse(JSONObject obj) {
        // do nothing.
    }
}
