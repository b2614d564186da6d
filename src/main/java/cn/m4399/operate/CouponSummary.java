/*
 * Parses the pay server's coupon answer into three parts: an enabled flag, the source's code and
 * amount, and the summary text. It is used as a response parser.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The pay server's coupon offer for an order: whether there are coupons to receive, where they
 * come from (the source's code and the amount they are worth) and the price summary to show.
 */
public class CouponSummary implements ResponseParser {
    public boolean enabled;
    public final Selection selection = new Selection();
    public final Display display = new Display();

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Success depends on the body's "code" being 200, not on the HTTP status it is given.
        return json.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject json) {
        // Only the value 1 enables; a missing key or any other value disables.
        enabled = json.optInt("enabled") == 1;
        JSONObject source = json.optJSONObject("source");
        // If "source" is missing, the earlier code and amount are kept, since the fields are only
        // overwritten when it is present.
        if (source != null) {
            selection.source.code = source.optString("code");
            selection.source.amount = source.optInt("amount");
        }
        // The same holds for "display": without it, the earlier text stays.
        JSONObject shown = json.optJSONObject("display");
        if (shown != null) {
            display.text = shown.optString("text");
        }
    }

    public static class Selection {
        public final Source source = new Source();
    }

    public static class Source {
        public String code = "";
        public int amount;
    }

    public static class Display {
        public String text = "";
    }
}
