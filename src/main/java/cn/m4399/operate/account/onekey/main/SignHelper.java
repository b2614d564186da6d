/*
 * Gives the package name and a signature over an ordered list of values, both taken from the app's
 * context and FileHasher.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.FileHasher;
import cn.m4399.operate.support.AppContext;

/**
 * The app's identity in a token exchange: its package name, and the signature over the exchanged
 * fields that the game's server checks.
 */
public final class SignHelper {
    private SignHelper() {
    }

    public static String getPackageName() {
        return AppContext.context().getPackageName();
    }

    /**
     * The MD5 of the values joined in their order.
     */
    public static String sign(String... values) {
        // The values are joined with no separator, so order matters: sign("a", "b") hashes "ab",
        // while sign("b", "a") hashes "ba".
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            joined.append(value);
        }
        return FileHasher.hash(joined.toString());
    }
}
