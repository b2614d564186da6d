/*
 * Turns a token exchange's UserInfoResponse into an AuthResult of its uid and refresh token; the
 * class cannot be instantiated.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.UserInfoResponse;

/**
 * Makes the login's result from the game server's answer to a token exchange.
 */
public final class LoginInfoFactory {
    private LoginInfoFactory() {
    }

    public static AuthResult create(UserInfoResponse response) {
        return new AuthResult(response.getUid(), response.getRefreshToken());
    }
}
