/*
 * Clears the account saved in UserStorage for one uid, and leaves another user's saved login
 * alone.
 */
package cn.m4399.operate.account;

import android.text.TextUtils;

import cn.m4399.operate.UserStorage;
import cn.m4399.operate.provider.UserModel;

/**
 * The account saved on this device for signing in again.
 */
class AccountStore {

    /**
     * Forgets the saved account when it is the one of this uid.
     */
    static void remove(String uid) {
        // An empty or null uid clears nothing.
        if (!TextUtils.isEmpty(uid) && uid.equals(UserStorage.load(UserModel.class).uid)) {
            new UserStorage().clear();
        }
    }
}
