package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.LoginFacade;

/**
 * Immutable holder of an account's credentials; register hands it to the login facade for
 * negotiation.
 */
public class AuthAccount {

    private final String appId;
    private final String appKey;
    private final String token;
    private final String userId;
    private final String userName;

    public AuthAccount(String appId, String appKey, String token, String userId, String userName) {
        this.appId = appId;
        this.appKey = appKey;
        this.token = token;
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getToken() {
        return this.token;
    }

    public void register() {
        LoginFacade.getInstance().negotiateAccount(this);
    }

    public String getAppId() {
        return this.appId;
    }

    public String getAppKey() {
        return this.appKey;
    }
}
