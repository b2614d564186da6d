/*
 * Keeps the raw JSON of a response for the caller to read.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * A response read as it is: any JSON answer is taken, whatever its code, and the caller reads
 * its fields (the "result" object when there is one, else the whole answer).
 */
public class JsonResponse implements ResponseParser {
    private JSONObject json;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Accepts every answer, so parse always runs and the caller must judge failure from the
        // JSON; getJson is null until parse runs.
        return true;
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
