package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * A response model: says whether a response body is a success and reads its fields.
 */
public interface ResponseParser {
    /**
     * @param code the HTTP status of the response
     */
    boolean isSuccess(int code, JSONObject json);

    /**
     * Gets the "result" object of the body when there is one, else the whole body.
     */
    void parse(JSONObject json);
}
