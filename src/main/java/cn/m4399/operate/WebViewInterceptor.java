/*
 * Callback a caller implements to list a phone number's accounts and let the player pick one.
 */
package cn.m4399.operate;

import java.util.List;

/**
 * Asked when the operator's phone number has several accounts: the caller shows them, and the
 * login goes on with the one the player registers (AuthAccount.register).
 */
public interface WebViewInterceptor {
    void onAccountChoose(String phone, List<AuthAccount> accounts);
}
