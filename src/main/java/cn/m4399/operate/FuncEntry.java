/*
 * Holds a name and a function string parsed from JSON; each is empty when its key is missing.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class FuncEntry {

    private String itemName;
    private String itemFunc;

    FuncEntry parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            // A null object yields a fresh entry rather than this one. Its getters return null,
            // not empty strings.
            return new FuncEntry();
        }

        itemName = jsonObject.optString("name", "");
        itemFunc = jsonObject.optString("func", "");

        return this;
    }

    public String getFunc() {
        return itemFunc;
    }

    public String getName() {
        return itemName;
    }
}
