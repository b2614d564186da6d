package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Shared preference storage whose keys are passed through Codec before use.
 */
@SuppressLint("ApplySharedPref")
public class SsoConfig {
    /**
     * Holds the application context only, never an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /**
     * Init context for runtime storage.
     *
     * @param context The context to use to init runtime storage.
     */
    public static void init(Context context) {
        // init must run before any other method, or appContext is null and every call throws.
        appContext = context.getApplicationContext();
    }

    /**
     * Removes the key and commits immediately.
     *
     * @param key The name of the preference to remove.
     */
    public static void remove(String key) {
        // Default group is "ssoconfigs". commit is synchronous, so this blocks the calling thread
        // on disk.
        SharedPreferences sp = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        // Keys are always encoded, so values written with raw keys elsewhere are not found here.
        key = Codec.encode(key);
        sp.edit().remove(key).commit();
    }

    /**
     * Puts the key & value and commits immediately.
     *
     * @param key   The name of the preference to modify.
     * @param value The value to store.
     */
    public static void putString(String key, String value) {
        SharedPreferences sp = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        key = Codec.encode(key);
        sp.edit().putString(key, value).commit();
    }


    /**
     * Return current preference value for key, or def if none.
     *
     * @param key The name of the preference to retrieve.
     * @param def Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or def. Throws ClassCastException if there is a preference
     * with this name that is not a String.
     */
    public static String getString(String key, String def) {
        SharedPreferences sp = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        key = Codec.encode(key);
        return sp.getString(key, def);
    }

    /**
     * Return current preference value for key, or def if none.
     *
     * @param key The name of the preference to retrieve.
     * @param def Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or def. Throws ClassCastException if there is a preference
     * with this name that is not an int.
     */
    public static int getInt(String key, int def) {
        SharedPreferences sp = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        key = Codec.encode(key);
        return sp.getInt(key, def);
    }

    /**
     * Return current preference value for key, or def if none.
     *
     * @param key The name of the preference to retrieve.
     * @param def Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or def.
     */
    public static long getLong(String key, long def) {
        SharedPreferences sp = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        key = Codec.encode(key);
        return sp.getLong(key, def);
    }

    /**
     * Return current preference value for key, or def if none.
     *
     * @param name The name of the preference group to retrieve.
     * @param key  The name of the preference to retrieve.
     * @param def  Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or def. Throws ClassCastException if there is a preference
     * with this name that is not a String.
     */
    public static String getStringFrom(String name, String key, String def) {
        SharedPreferences sp = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        key = Codec.encode(key);
        return sp.getString(key, def);
    }

    /**
     * Return current preference value for key, or def if none.
     *
     * @param name The name of the preference group to retrieve.
     * @param key  The name of the preference to retrieve.
     * @param def  Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or def. Throws ClassCastException if there is a preference
     * with this name that is not an int.
     */
    public static int getIntFrom(String name, String key, int def) {
        SharedPreferences sp = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        key = Codec.encode(key);
        return sp.getInt(key, def);
    }

    /**
     * Return current preference value for key, or def if none.
     *
     * @param name The name of the preference group to retrieve.
     * @param key  The name of the preference to retrieve.
     * @param def  Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or def.
     */
    public static long getLongFrom(String name, String key, long def) {
        SharedPreferences sp = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        key = Codec.encode(key);
        return sp.getLong(key, def);
    }

    /**
     * Create a new editor for the default preferences.
     *
     * @return Returns a new SsoConfigEditor wrapping the preferences' editor.
     */
    public static SsoConfigEditor edit() {
        SharedPreferences sp = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        return new SsoConfigEditor(sp.edit());
    }

    /**
     * Create a new editor for the named preferences.
     *
     * @param name The name of the preference group to edit.
     * @return Returns a new SsoConfigEditor wrapping the preferences' editor.
     */
    public static SsoConfigEditor editNamed(String name) {
        SharedPreferences sp = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        return new SsoConfigEditor(sp.edit());
    }

    /**
     * Null or empty maps do nothing. Values of other types, including null, are silently skipped.
     */
    public static void putAll(Map<String, Object> pairs) {
        if (pairs == null || pairs.isEmpty()) {
            return;
        }
        SharedPreferences preference = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();

        for (String key : pairs.keySet()) {
            Object value = pairs.get(key);

            key = Codec.encode(key);
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            }
        }
        // One synchronous commit writes all pairs together.
        editor.commit();
    }

    /**
     * Wraps an editor so every key goes through Codec.encode; clear removes every key
     * regardless.
     */
    public static class SsoConfigEditor {
        private final SharedPreferences.Editor editor;

        SsoConfigEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public void apply() {
            editor.apply();
        }

        public void remove(String key) {
            editor.remove(Codec.encode(key));
        }

        public void putString(String key, String value) {
            editor.putString(Codec.encode(key), value);
        }

        public void putInt(String key, int value) {
            key = Codec.encode(key);
            editor.putInt(key, value);
        }

        public void putLong(String key, long value) {
            key = Codec.encode(key);
            editor.putLong(key, value);
        }

        public void commit() {
            editor.commit();
        }

        public void clear() {
            editor.clear();
        }
    }
}
