/*
 * Reads the "features" section of the server's answer into three holders that callers keep and
 * read in place. Only sections present in the JSON are touched, so a missing one keeps its earlier
 * values.
 */
package cn.m4399.operate.provider;

import org.json.JSONObject;

/**
 * The SDK's features the game's server sets for the game (init-index "features"): the float
 * ball and its user center, the coupon page the ball's coupon tip opens, the account center.
 * Until the server answers, every feature is off and every page empty.
 */
public class Features {
    public final Fab fab = new Fab();
    public final Page coupon = new Page();
    public final Page account = new Page();

    /**
     * Called from GameInfo.parse with the section already found.
     */
    void parse(JSONObject json) {
        JSONObject fabJson = json.optJSONObject("fab");
        if (fabJson != null) {
            // Only exactly 1 turns the flag on; any other number or a missing key reads as off.
            fab.enabled = fabJson.optInt("enabled") == 1;
            fab.url = fabJson.optString("url");
            // A missing key defaults to 1, so the reminder stays on unless the server sends
            // another number.
            fab.remindOnHide = fabJson.optInt("remind_on_hide", 1) == 1;
        }
        JSONObject couponJson = json.optJSONObject("coupon");
        if (couponJson != null) {
            // optString gives an empty string for a missing key, so the urls are never null.
            coupon.url = couponJson.optString("url");
        }
        JSONObject accountJson = json.optJSONObject("account");
        if (accountJson != null) {
            account.url = accountJson.optString("url");
        }
    }

    public static class Fab {
        public boolean enabled;
        /**
         * The user center's page, which a tap on the ball opens.
         */
        public String url = "";
        /**
         * The player is asked before the ball is hidden.
         */
        public boolean remindOnHide = true;
    }

    public static class Page {
        public String url = "";
    }
}
