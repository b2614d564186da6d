/*
 * Holds the result of a pre-login request parsed from JSON, with the token lifetime turned into an
 * absolute wall-clock expiry in milliseconds. Two specific result codes mark auth as available,
 * while only 0 counts as success.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class PreLoginStatus {

    private static final int CODE_SUCCESS_PRIMARY = 102101;
    private static final int CODE_SUCCESS_SECONDARY = 102102;

    int resultCode;
    String desc;
    String authType;
    String authTypeDes;
    String token;
    String traceId;
    long expiredAt;

    private static final int DEFAULT_EXPIRES_SECONDS = 120;

    static PreLoginStatus fromJson(JSONObject j) {
        PreLoginStatus signal = new PreLoginStatus();

        // A missing resultCode reads as 3, and 3 is also passed to ResultCodes.normalize as its
        // fallback.
        signal.resultCode = ResultCodes.normalize(j.optInt("resultCode", 3), 3);
        signal.desc = j.optString("desc", "");
        signal.authType = j.optString("authType");
        signal.authTypeDes = j.optString("authTypeDes");
        signal.token = j.optString("token");
        signal.traceId = j.optString("traceId");

        // tokenExpiresIn is in seconds and is converted to milliseconds from now. With the key
        // absent, the default of 120 gives an expiry 120000 ms after parsing.
        signal.expiredAt = System.currentTimeMillis()
                + j.optLong("tokenExpiresIn", DEFAULT_EXPIRES_SECONDS) * 1000;

        return signal;
    }

    public boolean isAuthAvailable() {
        return resultCode == CODE_SUCCESS_SECONDARY || resultCode == CODE_SUCCESS_PRIMARY;
    }

    public boolean isSuccess() {
        return resultCode == 0;
    }

    @Override
    public String toString() {
        return "CmPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultDesc='" + desc + '\'' +
                ", authType='" + authType + '\'' +
                ", authTypeDes='" + authTypeDes + '\'' +
                ", token='" + token + '\'' +
                ", traceId='" + traceId + '\'' +
                ", expiredAt=" + expiredAt +
                '}';
    }
}
