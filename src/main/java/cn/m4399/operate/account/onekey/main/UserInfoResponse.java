/*
 * Parses the token exchange reply in two shapes: a login with uid and tokens (code 100), or a
 * phone number plus a list of candidate accounts (code 100001). isSuccess records the code that
 * parse later branches on, so both must be called in that order on the same instance.
 */
package cn.m4399.operate.account.onekey.main;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.AuthAccount;
import cn.m4399.operate.support.network.ResponseParser;

/**
 * 用户登录信息响应。
 */
public class UserInfoResponse implements ResponseParser {
    protected String uid;
    protected String accessToken;
    protected String refreshToken;
    protected boolean register;

    /**
     * Written by isSuccess and read by parse; it is 0 if isSuccess has not run or the reply had no
     * code.
     */
    private int code;
    String phone;
    /**
     * Filled only by parse on the non-100 branch and read by TokenExchanger for the account
     * chooser.
     */
    final List<AuthAccount> users = new ArrayList<>();

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isRegister() {
        return register;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public boolean isSuccess(int status, JSONObject jsonObject) {
        code = jsonObject.optInt("code");
        // For example HTTP 200 with code 100001 and a non-null result field passes, while HTTP 200
        // with code 100 and a null result field fails.
        return status == 200 && (code == 100 || code == 100001) && !jsonObject
                .isNull("result");
    }

    @Override
    public void parse(JSONObject jsonObject) {
        if (code == 100) {
            uid = jsonObject.optString("uid");
            accessToken = jsonObject.optString("accessToken");
            refreshToken = jsonObject.optString("refreshToken");
            // A missing register field defaults to 0, so only an explicit 1 marks a new
            // registration.
            register = jsonObject.optInt("register", 0) == 1;
        } else {
            // Without a phone field a fixed masked placeholder is used instead.
            phone = jsonObject.optString("phone", "1**********");
            JSONArray usersJson = jsonObject.optJSONArray("data");
            if (usersJson != null) {
                for (int idx = 0; idx < usersJson.length(); ++idx) {
                    JSONObject jUser = usersJson.optJSONObject(idx);
                    // Entries that are not JSON objects are skipped, so users can hold fewer
                    // accounts than the array has entries.
                    if (jUser == null) {
                        continue;
                    }
                    users.add(new AuthAccount(jUser.optString("uid"),
                            jUser.optString("username"), jUser.optString
                            ("nick"),
                            jUser.optString("loginTime"), jUser.optString
                            ("sface")));
                }
            }
        }
    }

    @Override
    public String toString() {
        // The phone and the account list are left out of this text.
        return "User{" +
                "uid='" + uid + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", register='" + register + '\'' +
                '}';
    }
}
