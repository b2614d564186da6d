/*
 * Holds one account's uid, username, nick, login time and avatar URL as final strings, set once by
 * the constructor; register hands this same object to the singleton LoginFacade's
 * negotiateAccount, so the login flow receives exactly the values given here.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.LoginFacade;

/**
 * An account the one-key login offers to choose from; register hands it to the login facade for
 * negotiation.
 */
public class AuthAccount {

    private final String uid;
    private final String username;
    private final String nick;
    private final String loginTime;
    private final String avatarUrl;

    public AuthAccount(String uid, String username, String nick, String loginTime, String avatarUrl) {
        this.uid = uid;
        this.username = username;
        this.nick = nick;
        this.loginTime = loginTime;
        this.avatarUrl = avatarUrl;
    }

    public String getAvatarUrl() {
        return this.avatarUrl;
    }

    public String getLoginTime() {
        return this.loginTime;
    }

    public String getNick() {
        return this.nick;
    }

    /**
     * Passes this instance, not a copy, so the facade sees the fields exactly as constructed.
     */
    public void register() {
        LoginFacade.getInstance().negotiateAccount(this);
    }

    public String getUid() {
        return this.uid;
    }

    public String getUsername() {
        return this.username;
    }
}
