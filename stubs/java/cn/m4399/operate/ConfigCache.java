// A plain stand-in for the one-key sign-in SDK's network layer (the project's code names it in its own package), written for this project from its callers; not the vendor's code.
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's configuration: a key/value store.
 */
public class ConfigCache {
    private final Map<String, String> values;

    public ConfigCache(Map<String, String> values) {
        this.values = new HashMap<>(values);
    }

    public String getString(String key) {
        return values.get(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
