/*
 * Shows the player a toast with the disagreement string resource, and nothing more.
 */
package cn.m4399.operate.account;

import android.content.Context;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Toaster;

/**
 * Tells the player, once the saved login was dropped because the agreement was refused, that the
 * game needs the agreement to sign in.
 */
class RefusalHandler {

    static void handle(Context context) {
        Toaster.show(ResUtils.getString("m4399_ope_account_login_disagreement"));
    }
}
