/*
 * Holds the VIP level rule of the pay page as public fields. The JSON tables start empty rather
 * than null.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The VIP rules of the pay page.
 */
public class VipSettings {
    /**
     * How a recharge raises the player's VIP level: the score it gives (scoreBase plus the amount
     * times scoreMultiplier), the levels and the score each needs (levelTable, by level), and the
     * tips to show.
     */
    public static class LevelRule {
        public boolean enabled;
        public boolean highlighted;
        public String rawLevel;
        public String levelTitle;
        public String startText;
        public String maxText;
        public String scoreFormat;
        /**
         * For example, a base of 10 and a multiplier of 2 give 10 + 50 × 2 = 110 for an amount of
         * 50.
         */
        public int scoreBase;
        public int scoreMultiplier;
        public JSONObject levelTable = new JSONObject();
        public JSONArray scoreKeys = new JSONArray();
    }
}
