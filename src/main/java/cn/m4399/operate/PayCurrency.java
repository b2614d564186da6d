/*
 * Reads the pay config's currency object into the id of the channel that pays with it and its
 * display name.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The pay config's own currency (youbi): the channel that pays with it and its name.
 */
public class PayCurrency {
    public final String id;
    public final String name;

    PayCurrency(JSONObject pay) {
        JSONObject currency = pay.optJSONObject("currency");
        // When the currency object or its channel key is missing, the id falls back to "0" and the
        // name to an empty string.
        id = currency != null ? currency.optString("channel", "0") : "0";
        name = currency != null ? currency.optString("name") : "";
    }

    @Override
    public String toString() {
        return "PayCurrency{id='" + id + "', name='" + name + "'}";
    }
}
