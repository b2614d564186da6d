/*
 * Immutable holder for a signed-in user id and its refresh token, both fixed when it is made.
 */
package cn.m4399.operate;

/**
 * The account a one-key login signed in: its user id, and the refresh token that gets its oauth.
 */
public class AuthResult {
    private final String userId;
    private final String refreshToken;

    public AuthResult(String userId, String refreshToken) {
        this.userId = userId;
        this.refreshToken = refreshToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
