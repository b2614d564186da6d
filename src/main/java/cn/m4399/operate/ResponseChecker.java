package cn.m4399.operate;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Checks a response's JSON against what a model needs: fields with an expected value and keys
 * that must be there, e.g. new ResponseChecker().expect(200, "code").dataKey("result").check(json).
 */
public class ResponseChecker {
    private final Map<String, Object> expected = new LinkedHashMap<>();
    private String dataKey;

    /**
     * The field must hold the value; numbers and their text count as the same.
     */
    public ResponseChecker expect(Object value, String key) {
        expected.put(key, value);
        return this;
    }

    /**
     * The key of the data, which must be there and not null.
     */
    public ResponseChecker dataKey(String key) {
        dataKey = key;
        return this;
    }

    public boolean check(JSONObject json) {
        if (json == null) {
            return false;
        }
        for (Map.Entry<String, Object> entry : expected.entrySet()) {
            Object value = json.opt(entry.getKey());
            if (value == null || !String.valueOf(value).equals(String.valueOf(entry.getValue()))) {
                return false;
            }
        }
        return dataKey == null || !json.isNull(dataKey);
    }
}
