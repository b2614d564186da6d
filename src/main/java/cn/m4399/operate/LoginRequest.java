package cn.m4399.operate;

/**
 * The outcome of a one-key login: code 0 with the account signed in, or the failure's code and
 * message with no account.
 */
public interface LoginRequest {
    void onResult(long code, String message, AuthResult auth);
}
