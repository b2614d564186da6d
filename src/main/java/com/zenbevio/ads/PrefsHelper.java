/*
 * Writes typed values to one shared preferences file. The SharedPreferences handle is cached in a
 * static field after the first call.
 */
package com.zenbevio.ads;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    private static SharedPreferences prefs = null;

    public static void putInt(Context context, String key, int val)
    {
        putValue(context, key, val);
    }
    private static SharedPreferences getPrefs(Context context) {
        // The first caller's context opens the file; later calls reuse the cached handle whatever
        // context they pass.
        if (prefs == null) {
            synchronized (PrefsHelper.class) {
                prefs = context.getSharedPreferences("com.smgads.preferences", 0x0000);
            }
        }

        return prefs;
    }

    private  static void putValue(Context context, String key, Object val)
    {
        SharedPreferences.Editor editor = getPrefs(context).edit();

        // null removes the key. A type outside the five handled leaves the editor unchanged, so
        // commit writes nothing new.
        if (val == null) {
            editor.remove(key);
        } else if (val instanceof Integer) {
            editor.putInt(key, (Integer) val);
        } else if (val instanceof Long) {
            editor.putLong(key, (Long) val);
        } else if (val instanceof Float) {
            editor.putFloat(key, (Float) val);
        } else if (val instanceof Boolean) {
            editor.putBoolean(key, (Boolean) val);
        } else if (val instanceof String) {
            editor.putString(key, (String) val);
        }
        // commit writes synchronously on the calling thread. It returns a success flag, which is
        // ignored here.
        editor.commit();
    }
}
