/*
 * Static helpers over the app's default SharedPreferences, which are looked up from
 * AppContext.context() on every call. Each read returns the default, and each write or removal
 * does nothing, when no preferences object comes back. Writes use apply, so they are saved in the
 * background and a failure is not reported. clear2, contains and remove3 are instance methods, so
 * they need a Prefs object.
 */
package cn.m4399.operate;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.m4399.operate.support.AppContext;

public class Prefs {
    public static int getInt(String key, int defValue) {
        SharedPreferences preferences = getPrefs();
        return preferences != null ? preferences.getInt(key, defValue) : defValue;
    }

    public static String getString(String key, String defValue) {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String value = preferences.getString(key, defValue);
            // An empty stored string also yields defValue, so an empty value can never be read
            // back.
            return TextUtils.isEmpty(value) ? defValue : value;
        } else {
            return defValue;
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences preferences = getPrefs();
        return preferences != null ? preferences.getBoolean(key, defValue) : defValue;
    }

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.context());
    }

    public static void putInt3(String key, int value) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().putInt(key, value).apply();
        }
    }

    public static void putString3(String key, String value) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    public static void putBoolean3(String key, boolean value) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    public void clear2() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Clears every key in the default preferences file, including keys this class never
            // wrote.
            prefs.edit().clear().apply();
        }
    }

    public boolean contains(String key) {
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            return pref.contains(key);
        }
        return false;
    }

    public void remove3(String key) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            prefs.edit().remove(key).apply();
        }
    }
}
