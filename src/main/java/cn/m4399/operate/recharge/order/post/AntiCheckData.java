/*
 * Holder filled by parse; a missing url becomes an empty string and a missing category becomes 0,
 * since both use the opt getters.
 */
package cn.m4399.operate.recharge.order.post;

import org.json.JSONObject;

/**
 * What the pay server says when a player's real-name check stops an order: the post that explains
 * the rules (its url and forum category).
 */
public class AntiCheckData {
    public String url = "";
    public int category;

    public void parse(JSONObject json) {
        url = json.optString("url");
        category = json.optInt("category");
    }
}
