/*
 * A reusable validator that collects expectations through chained calls and then tests one JSON
 * object against all of them. Expected values are compared as text, and required paths are
 * followed through nested objects. check fails on the first unmet rule, looking first at the
 * expected values and then at the required paths.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks a response's JSON against what a model needs: fields with an expected value and keys
 * that must be there, e.g. new ResponseChecker().expect(200, "code").require("result").check(json).
 */
public class ResponseChecker {
    /**
     * Keeps the checks in insertion order. Expecting the same key twice keeps only the last value.
     */
    private final Map<String, Object> expected = new LinkedHashMap<>();
    private final List<String[]> required = new ArrayList<>();

    /**
     * The field must hold the value; numbers and their text count as the same.
     */
    public ResponseChecker expect(Object value, String key) {
        expected.put(key, value);
        return this;
    }

    /**
     * The field must be true.
     */
    public ResponseChecker expectTrue(String key) {
        return expect(true, key);
    }

    /**
     * A key that must be there and not null; more keys go down into the objects, e.g.
     * require("result", "faceId").
     */
    public ResponseChecker require(String... path) {
        required.add(path);
        return this;
    }

    public boolean check(JSONObject json) {
        if (json == null) {
            return false;
        }
        for (Map.Entry<String, Object> entry : expected.entrySet()) {
            Object value = json.opt(entry.getKey());
            // The comparison is by text, so 200 and "200" match, but 200.0 and 200 do not ("200.0"
            // versus "200").
            if (value == null || !String.valueOf(value).equals(String.valueOf(entry.getValue()))) {
                return false;
            }
        }
        for (String[] path : required) {
            JSONObject object = json;
            for (int i = 0; i < path.length; i++) {
                // isNull is true for both a missing key and an explicit JSON null.
                if (object == null || object.isNull(path[i])) {
                    return false;
                }
                // Example: require("result", "faceId") on {"result":{"faceId":"x"}} checks result,
                // steps into it, then checks faceId. If result is a string rather than an object,
                // optJSONObject gives null and the next step fails. An empty path always passes.
                object = i + 1 < path.length ? object.optJSONObject(path[i]) : null;
            }
        }
        return true;
    }
}
