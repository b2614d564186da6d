/*
 * Parses the oauth response: the body's own code decides success, and parse fills the user model,
 * both login pages and the optional captcha object.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The server's oauth answer: the signed-in user when there is one, the web login pages (main and
 * backup) otherwise, and, when it asks for it, the captcha the player must pass first.
 */
public class OauthModel implements ResponseParser {
    public final UserModel userModel = new UserModel();
    public String webMainUrl = "";
    public String webBackupUrl = "";
    /**
     * The captcha to pass, with the page that shows it ("url"); null when none is asked for.
     */
    public JSONObject verifyModel;

    public boolean userValid() {
        return userModel.isValid();
    }

    public boolean needVerify() {
        return verifyModel != null;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // The HTTP code argument is ignored; only a body code of 200 counts as success.
        return json.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject json) {
        userModel.parse(json);
        // Missing URLs read as "". A missing or non-object verify leaves verifyModel null, so
        // needVerify is false.
        webMainUrl = json.optString("login_url");
        webBackupUrl = json.optString("login_backup_url");
        verifyModel = json.optJSONObject("verify");
    }
}
