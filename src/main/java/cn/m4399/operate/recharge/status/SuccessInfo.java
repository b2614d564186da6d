/*
 * Parses and holds what the success page shows for a paid order. parse reads the optional coupons,
 * exchange and ad objects and the banner string, adding coupons to lists that start empty.
 * CouponInfo reads each coupon together with its Button, and isVisible tells whether the coupon
 * area has anything to show. Every field starts non-null, and missing keys leave the defaults or
 * empty strings, so the page can read any field without null checks.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the success page shows about a paid order: the coupons it credited (obtained) and those
 * for one more order (continue), an exchange entry, a recommended activity and a banner line.
 */
public class SuccessInfo {
    public String obtainedTitle = "";
    public final List<CouponInfo> obtainedCoupons = new ArrayList<>();
    public String continueTitle = "";
    public final List<CouponInfo> continueCoupons = new ArrayList<>();
    public final ObtainInfo exchange = new ObtainInfo();
    public final AdInfo ad = new AdInfo();
    public String banner = "";

    void parse(JSONObject json) {
        // Without a coupons object, both titles stay empty and both lists stay as they were.
        JSONObject coupons = json.optJSONObject("coupons");
        if (coupons != null) {
            obtainedTitle = coupons.optString("obtained_title");
            read(coupons.optJSONArray("obtained"), obtainedCoupons);
            continueTitle = coupons.optString("continue_title");
            read(coupons.optJSONArray("continue"), continueCoupons);
        }
        JSONObject exchangeJson = json.optJSONObject("exchange");
        if (exchangeJson != null) {
            exchange.title = exchangeJson.optString("title");
            exchange.money = exchangeJson.optString("money");
            exchange.minRecharge = exchangeJson.optString("min_recharge");
            exchange.buttonText = exchangeJson.optString("button_text");
        }
        JSONObject adJson = json.optJSONObject("ad");
        // The ad is hidden unless an ad object is present with hidden set to something other than
        // 1, and a missing hidden key counts as 1; for example, {"ad":{"hidden":0}} shows it and
        // {"ad":{}} hides it.
        ad.hidden = adJson == null || adJson.optInt("hidden", 1) == 1;
        if (adJson != null) {
            ad.title = adJson.optString("title");
            ad.imageUrl = adJson.optString("image_url");
            // target is never left null: a missing target object becomes an empty one.
            ad.target = adJson.optJSONObject("target") != null ? adJson.optJSONObject("target") : new JSONObject();
        }
        banner = json.optString("banner");
    }

    private static void read(JSONArray array, List<CouponInfo> into) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not objects are skipped instead of being added as empty coupons.
            if (item != null) {
                into.add(new CouponInfo(item));
            }
        }
    }

    /**
     * There are coupons or an exchange entry to show.
     */
    public boolean isVisible() {
        // An exchange entry counts only when it has button text; its title alone does not make the
        // area visible.
        return obtainedCoupons.size() > 0 || continueCoupons.size() > 0
                || !TextUtils.isEmpty(exchange.buttonText);
    }

    public static class ObtainInfo {
        public String title = "";
        public String money = "";
        public String minRecharge = "";
        public String buttonText = "";
    }

    public static class AdInfo {
        public boolean hidden = true;
        public String title = "";
        public JSONObject target = new JSONObject();
        public String imageUrl = "";
    }

    public static class CouponInfo {
        public final String id;
        public final int type;
        public final String iconText;
        public final String amount;
        public final String minRecharge;
        public final String title;
        public final String period;
        public final String range;
        public final Button button = new Button();

        CouponInfo(JSONObject json) {
            id = json.optString("id");
            type = json.optInt("type");
            iconText = json.optString("icon_text");
            amount = json.optString("amount");
            minRecharge = json.optString("min_recharge");
            title = json.optString("title");
            period = json.optString("period");
            range = json.optString("range");
            JSONObject buttonJson = json.optJSONObject("button");
            // Without a button object, the defaults stay: empty text, not obtained, and an empty
            // action.
            if (buttonJson != null) {
                button.text = buttonJson.optString("text");
                // obtained is true only when the value is exactly 1.
                button.obtained = buttonJson.optInt("obtained") == 1;
                button.action = buttonJson.optString("action");
            }
        }
    }

    /**
     * The coupon's button: its text, whether it claims the coupon (obtained style) and its action
     * (get_at_sdk, get_at_gamebox, exit).
     */
    public static class Button {
        public String text = "";
        public boolean obtained;
        public String action = "";

        /**
         * The coupon is claimed: the button now uses it, which leads back to the game.
         */
        public void markUsed() {
            // Only this local object changes; nothing is sent to the server.
            obtained = false;
            action = "exit";
        }
    }
}
