package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AppContext;

import java.util.Set;

/**
 * SharedPreferences whose keys and string values are stored encoded.
 */
public class Preferences {
    /**
     * Keys are stored through encodeKey in every read and write; string values are also encoded,
     * other types are stored as they are.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private Preferences() {
    }

    /**
     * 随写入，随获取值
     *
     * @param key      save或者get的时候的key
     * @param defValue save或者get的默认值
     * @return value 获取到的new value或者default value
     */
    public static float getFloat(String key, float defValue) {
        // Each static helper opens a new default instance, so it never shares the editor of
        // another instance.
        return defaultInstance().getFloat2(key, defValue);
    }


    /**
     * 随写入，随获取值
     *
     * @param key      save或者get的时候的key
     * @param defValue save或者get的默认值
     * @return value 获取到的new value或者default value
     */
    public static int getInt(String key, int defValue) {
        return defaultInstance().readInt(key, defValue);
    }

    /**
     * 解密Key
     *
     * @return 解密后的key
     */
    static String decodeKey(String key) {
        return Codec.decode(key);
    }

    /**
     * 随写入，随获取值
     *
     * @param key      save或者get的时候的key
     * @param defValue save或者get的默认值
     * @return value 获取到的new value或者default value
     */
    public static String getString(String key, String defValue) {
        return defaultInstance().getString2(key, defValue);
    }

    /**
     * 随写入，随获取值
     *
     * @param key      save或者get的时候的key
     * @param defValue save或者get的默认值
     * @return value 获取到的new value或者default value
     */
    public static boolean getBoolean(String key, boolean defValue) {
        return defaultInstance().readBoolean(key, defValue);
    }

    /**
     * 加密Key
     *
     * @return 加密后的key
     */
    static String encodeKey(String key) {
        return Codec.encode(key);
    }

    /**
     * Made once on first use, so chained put calls go into one editor until apply.
     */
    private SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }

    /**
     * Get default preferences.
     */
    public static Preferences defaultInstance() {
        Preferences prefs = new Preferences();
        // The file name comes from the app settings name with "_pref" added, so changing that name
        // leaves old values behind.
        String name = AppContext.settings().name + "_pref";
        prefs.prefs = AppContext.context().getSharedPreferences(name, Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * Instance with preferences name.
     */
    public static Preferences ofName(String name) {
        Preferences prefs = new Preferences();
        prefs.prefs = AppContext.context().getSharedPreferences(name, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * 随写入，随获取值
     *
     * @param key   save或者get的时候的key
     * @param value save或者get的时候的value
     */
    public static void saveFloat(String key, float value) {
        defaultInstance().putFloat3(key, value).apply();
    }

    /**
     * 随写入，随获取值
     *
     * @param key   save或者get的时候的key
     * @param value save或者get的时候的value
     */
    public static void putInt2(String key, int value) {
        defaultInstance().putInt(key, value).apply();
    }

    /**
     * 随写入，随获取值
     *
     * @param key   save或者get的时候的key
     * @param value save或者get的时候的value
     */
    public static void putString2(String key, String value) {
        defaultInstance().putString(key, value).apply();
    }

    /**
     * 随写入，随获取值
     *
     * @param key   save或者get的时候的key
     * @param value save或者get的时候的value
     */
    public static void putBoolean2(String key, boolean value) {
        defaultInstance().putBoolean(key, value).apply();
    }

    /**
     * 随写入，随获取值
     *
     * @param key key of the target to be removed from.
     */
    public static void delete(String key) {
        defaultInstance().remove(key).apply();
    }

    /**
     * @param key      save或者get的时候的key
     * @param defValue save或者get的默认值
     * @return value 获取到的new value或者default value
     */
    public long getLong(String key, long defValue) {
        // getLong and getStringSet read the raw value, so only values written by putLong and
        // putStringSet are read back as they were.
        return prefs.getLong(encodeKey(key), defValue);
    }

    /**
     * @param key      save或者get的时候的key
     * @param defValue save或者get的默认值
     * @return value 获取到的new value或者default value
     */
    public Set<String> getStringSet(String key, Set<String> defValue) {
        return prefs.getStringSet(encodeKey(key), defValue);
    }

    /**
     * 写入所有延迟的修改
     */
    public void apply() {
        // Writes nothing new when no put was made, because the editor is created at this call.
        editor().apply();
    }

    public float getFloat2(String key, float defValue) {
        return prefs.getFloat(encodeKey(key), defValue);
    }

    public int readInt(String key, int defValue) {
        return prefs.getInt(encodeKey(key), defValue);
    }

    /**
     * 清除整个XML缓存，需要调用apply()
     *
     * @return The instance of [Preferences].
     */
    public Preferences clear() {
        editor().clear();
        return this;
    }

    /**
     * 延迟写入，需要调用apply()
     *
     * @param key   save或者get的时候的key
     * @param value save或者get的时候的value
     */
    public Preferences putLong(String key, long value) {
        editor().putLong(encodeKey(key), value);
        return this;
    }

    /**
     * 延迟写入，需要调用apply()
     *
     * @param key   save或者get的时候的key
     * @param value save或者get的时候的value
     */
    public Preferences putStringSet(String key, Set<String> value) {
        if (null != value) {
            editor().putStringSet(encodeKey(key), value);
        }
        return this;
    }

    public String getString2(String key, String defValue) {
        // A missing key returns defValue as it is; a present value is decoded, so it must have
        // been written by putString.
        return prefs.contains(encodeKey(key)) ?
                decodeKey(prefs.getString(encodeKey(key), defValue)) : defValue;
    }

    public boolean readBoolean(String key, boolean defValue) {
        return prefs.getBoolean(encodeKey(key), defValue);
    }

    /**
     * 延迟写入，需要调用apply()
     *
     * @param key   save或者get的时候的key
     * @param value save或者get的时候的value
     */
    public Preferences putFloat3(String key, float value) {
        editor().putFloat(encodeKey(key), value);
        return this;
    }

    /**
     * 延迟写入，需要调用apply()
     *
     * @param key   save或者get的时候的key
     * @param value save或者get的时候的value
     */
    public Preferences putInt(String key, int value) {
        editor().putInt(encodeKey(key), value);
        return this;
    }

    /**
     * 延迟写入，需要调用apply()
     *
     * @param value save或者get的时候的value
     */
    public Preferences putString(String key, String value) {
        // A null value is ignored and the old value kept; use remove to clear a key.
        if (null != value) {
            editor().putString(encodeKey(key), encodeKey(value));
        }
        return this;
    }

    /**
     * 延迟写入，需要调用apply()
     *
     * @param key   save或者get的时候的key
     * @param value save或者get的时候的value
     */
    public Preferences putBoolean(String key, boolean value) {
        editor().putBoolean(encodeKey(key), value);
        return this;
    }

    /**
     * 检查是否包含这个key
     *
     * @param key save或者get的时候的key
     * @return True or false
     */
    public boolean contains(String key) {
        return prefs.contains(encodeKey(key));
    }

    /**
     * 清理指定字段的数据
     *
     * @param key save或者get的时候的key
     */
    public Preferences remove(String key) {
        editor().remove(encodeKey(key));
        return this;
    }
}
