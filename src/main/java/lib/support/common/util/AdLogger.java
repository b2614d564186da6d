/*
 * All messages go to Log.d under one tag, so log("a", "b") writes "a b" and a null part prints as
 * "null".
 */
package lib.support.common.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * Debug log of the ad-union SDK: the parts of one message are joined with spaces.
 */
public final class AdLogger {
    private static final String TAG = "AdUnion";

    private AdLogger() {
    }

    public static void log(String... messages) {
        Log.d(TAG, TextUtils.join(" ", messages));
    }
}
