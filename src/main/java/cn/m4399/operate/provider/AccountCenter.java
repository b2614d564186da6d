/*
 * Shows the account page in a UserCenterHtmlDialog, titled from a string resource, at the account
 * url from the server's features. That url stays empty until the server has answered.
 */
package cn.m4399.operate.provider;

import android.app.Activity;

import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.support.ResUtils;

/**
 * The signed-in player's account page (the server's account center feature), in the user
 * center's window.
 */
public class AccountCenter {

    public void open(Activity activity) {
        new UserCenterHtmlDialog(activity, ResUtils.getString(ResUtils.stringId("m4399_ope_account_center")),
                ActivityTracker.getInstance().getFeatures().account.url).show();
    }
}
