/*
 * Parses a cloud archive server reply. The reply counts as successful only when its "code" field
 * equals 100. parse then copies the "data" and "sign" strings, which callers read through the
 * getters.
 */
package cn.m4399.operate.cloud.archive;

import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

public class ArchiveResponse implements ResponseParser {
    private String mData = "";
    private String mSign = "";

    public String getData() {
        return mData;
    }

    public String getSign() {
        return mSign;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        return new ResponseChecker()
                .expect(100, "code")
                .check(json);
    }

    @Override
    public void parse(JSONObject json) {
        mData = json.optString("data");
        mSign = json.optString("sign");
    }
}
