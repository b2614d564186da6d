/*
 * A login interceptor whose account-choice hook does nothing, for logins that offer the player no
 * choice of account.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.AuthAccount;
import cn.m4399.operate.WebViewInterceptor;

import java.util.List;

/**
 * The interceptor of a login whose caller offers no account choice: TokenExchanger ends such a
 * login with the account-list reply itself, so this is never asked.
 */
class DefaultInterceptor implements WebViewInterceptor {
    @Override
    public void onAccountChoose(String phone, List<AuthAccount> accounts) {
    }
}
