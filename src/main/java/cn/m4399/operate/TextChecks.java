/*
 * Static text helpers for the pay flow: emptiness checks built on TextUtils, and a lookup of card
 * channel ids.
 */
package cn.m4399.operate;

import android.text.TextUtils;

/**
 * Checks on the texts of the pay flow.
 */
public final class TextChecks {
    /**
     * Card channels: a card has fixed values, so its channel offers the allowed amounts as they
     * are.
     */
    private static final String[] CARD_CHANNELS = {"160", "161", "162", "163", "222"};

    private TextChecks() {
    }

    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * A channel paid by a prepaid card.
     */
    public static boolean isSpecial(String channelId) {
        // An exact string match over the fixed list: "161" is special, "164" and " 161" are not,
        // and null is never special.
        for (String card : CARD_CHANNELS) {
            if (card.equals(channelId)) {
                return true;
            }
        }
        return false;
    }
}
