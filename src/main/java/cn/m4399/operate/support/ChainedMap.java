/*
 * Extends LinkedHashMap so entries keep insertion order, and adds a chainable put, a lookup with a
 * default, and a formatter that renders the entries in that order as one string.
 */
package cn.m4399.operate.support;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.text.TextUtils;

/**
 * A map kept in insertion order, filled by chained calls.
 */
public class ChainedMap<K, V> extends LinkedHashMap<K, V> {

    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }

    /**
     * The value of the key, or the default when there is none.
     */
    public V opt(K key, V defaultValue) {
        V value = get(key);
        // A key mapped to null also gives the default, not only a key that is absent.
        return value == null ? defaultValue : value;
    }

    /**
     * Each entry formatted with the key and then the value (e.g. "%s=%s"), joined by the
     * separator.
     */
    public String string(String entryFormat, String separator) {
        List<String> entries = new ArrayList<>();
        for (Map.Entry<K, V> entry : entrySet()) {
            // The key and the value are the format's first and second arguments; "%s=%s" with "&"
            // turns {a=1, b=2} into "a=1&b=2".
            entries.add(String.format(entryFormat, entry.getKey(), entry.getValue()));
        }
        return TextUtils.join(separator, entries);
    }
}
