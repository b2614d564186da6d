/*
 * Turns one channel entry of the pay config JSON into settings that do not change afterwards:
 * names, icon, the allowed-amount spec, quick-pick amounts, the maintenance state and support
 * texts. The maintenance state is judged once, from stat and the start and end times, against the
 * clock at parse time. Every amount check goes through the IntRangeSpec parsed from
 * sdk_allow_money, and supportsAmount needs both resolvers to succeed. currentRank is the only
 * field that can change; it starts equal to rank and alone drives compareTo.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PayChannelConfig implements Comparable<PayChannelConfig> {
    private static final int STAT_OPEN = 0;
    private static final int STAT_CLOSED = 1;
    /**
     * Used when sdk_finish_time is absent.
     */
    private static final int DEFAULT_FINISH_TIME = 6;

    public final String id;
    public final String shortName;
    public final String iconUrl;
    private final List<Integer> handyMoney;
    private final IntRangeSpec allowMoney;
    public final String intro;
    public final int rank;

    // Used for sorting
    public int currentRank;
    public final int inquiryDuration;

    public final String introduction;
    public final boolean inMtState;
    public final String inMtMessage;

    private final String sdkTelephone;
    private final String sdkUnknownError;

    public PayChannelConfig(String channelId, JSONObject channel) {
        // id must be assigned before parseMoneyList runs, because usesAllowMoney reads it to pick
        // which list to parse.
        id = channelId;
        shortName = channel.optString("sdk_name", "");
        iconUrl = channel.optString("ico_url", "");
        // With a missing sdk_allow_money, both fields fall back to "0".
        allowMoney = IntRangeSpec.parse(channel.optString("sdk_allow_money", "0"));
        // Integer.parseInt throws on any non-numeric item, such as "10, 20" with spaces, which
        // makes the constructor fail.
        handyMoney = parseMoneyList(channelId, channel.optString("sdk_allow_money", "0"),
                channel.optString("sdk_hand_money", "0"));

        // optInt gives 0 when sdk_rank is absent, so an unranked channel sorts ahead of every
        // positively ranked one.
        rank = channel.optInt("sdk_rank");
        // Defaultly assign rank as current rank
        currentRank = rank;
        introduction = channel.optString("introduction");

        // The state is fixed here and not re-judged later. A config parsed before its start time
        // stays closed until the pay config is loaded again.
        inMtState = isAvailable(channel);
        inMtMessage = channel.optString("shutdown", "");
        inquiryDuration = channel.optInt("sdk_finish_time", DEFAULT_FINISH_TIME);
        intro = channel.optString("intro", "");

        // optString with no default gives an empty string when the key is absent.
        sdkTelephone = channel.optString("sdk_telphone");
        // Both ASCII and full-width colons become full-width commas.
        sdkUnknownError = channel.optString("sdk_unknow_err").replaceAll("[:：]", "，");
    }

    /**
     * Expects the java.sql.Timestamp text format, like "2000-01-01 08:00:00"; empty or unparsable
     * input gives 0, meaning no bound.
     */
    private static long parseTimestamp(String datetime) {
        // Default to 0 when there's no time
        if (TextUtils.isEmpty(datetime)) {
            return 0;
        }

        try {
            // Timestamp.valueOf throws IllegalArgumentException on text that is not in its format,
            // which falls through to the 0 below.
            Timestamp timestamp = Timestamp.valueOf(datetime);
            return timestamp.getTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return 0;
    }

    // Money list parsed from the allow money or the handy money
    private List<Integer> parseMoneyList(String channelId, String allowMoney, String handyMoney) {
        // Called from the constructor while later fields are still unset. It reads only id, which
        // is already assigned.
        List<Integer> moneyList = new ArrayList<>();

        // Uses the allow list when the id is special, otherwise the handy list; both must be
        // comma-separated integers.
        String[] candidates = (usesAllowMoney() ? allowMoney : handyMoney).split(",");

        // String.split drops trailing empty items, so "10,20," gives [10, 20]. An inner gap such
        // as "10,,20" still yields an empty item.
        for (String item : candidates) {
            moneyList.add(Integer.parseInt(item));
        }

        return moneyList;
    }

    /**
     * Stat 0 is open within the time window, 1 is closed, and any other value counts as
     * unavailable. With only an end time set, the window is ignored and the channel counts as
     * open.
     */
    private static boolean isAvailable(JSONObject channel) {
        // Check whether pay channel is under maintenance
        int stat = channel.optInt("stat");
        // Both times are parsed before stat is looked at, so a malformed time is printed even for
        // a closed channel.
        long start = parseTimestamp(channel.optString("starttime"));
        long end = parseTimestamp(channel.optString("endtime"));
        if (STAT_CLOSED == stat) {
            return false;
        } else if (stat == STAT_OPEN) {
            // Example: with start 1000 and end 2000 in epoch milliseconds, only now from 1001 to
            // 1999 counts as open.
            long now = System.currentTimeMillis();

            if (start > 0 && end > 0) {
                // Both bounds are exclusive; the channel is unavailable at exactly start or end.
                return now > start && now < end;
            } else if (start > 0 && end == 0) {
                return now > start;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * For sub mode this returns the range's lastAtLeast value for the amount; otherwise the exact
     * amount if it matches, else -1.
     */
    public final int resolveMoney(int money, boolean isSub) {
        if (isSub) {
            return allowMoney.lastAtLeast(money);
        } else {
            return allowMoney.matches(money) ? money : -1;
        }
    }

    /**
     * justPointCard is not used; this differs from resolveMoney only in using firstAtLeast in sub
     * mode.
     */
    public final int resolveMoneyWithLimit(int money, boolean isSub, boolean justPointCard) {
        if (isSub) {
            return allowMoney.firstAtLeast(money);
        } else {
            return allowMoney.matches(money) ? money : -1;
        }
    }

    /* rank 越大 排名越后 值越小 排名越靠前 */
    @Override
    public int compareTo(PayChannelConfig o) {
        // Lower currentRank sorts first. Subtraction can overflow only for ranks far apart near
        // the int limits.
        return currentRank - o.currentRank;
    }

    public List<Integer> getHandyMoney() {
        return handyMoney;
    }

    // Validate whether the money is available for this pay channel.
    public boolean supportsMoney(int money) {
        // Uses IntRangeSpec.contains, while supportsMoneyValue and the non-sub resolvers use
        // matches.
        return allowMoney.contains(money);
    }

    public boolean usesAllowMoney() {
        // Decides whether parseMoneyList reads sdk_allow_money or sdk_hand_money.
        return TextChecks.isSpecial(id);
    }

    public boolean supportsMoneyValue(int money) {
        return allowMoney.matches(money);
    }

    // Checks whether this pay channel supports the amount and type of money.
    public boolean supportsAmount(int money, boolean isSub, boolean justPointCard) {
        // Both resolvers must succeed; -1 from either rejects the amount.
        return resolveMoneyWithLimit(money, isSub, justPointCard) > -1 &&
                resolveMoney(money, isSub) > -1;
    }

    @Override
    public String toString() {
        // The "rank" printed here is currentRank, which can differ from the parsed rank after
        // re-sorting.
        return "PayChannel{" +
                "id='" + id + '\'' +
                ", shortName='" + shortName + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", handyMoney=" + handyMoney +
                ", allowMoney=" + allowMoney +
                ", intro='" + intro + '\'' +
                ", rank=" + currentRank +
                ", inquiryDuration=" + inquiryDuration +
                ", inMtState=" + inMtState +
                ", inMtMessage='" + inMtMessage + '\'' +
                ", sdkTelephone='" + sdkTelephone + '\'' +
                ", sdkUnknownError='" + sdkUnknownError + '\'' +
                '}';
    }
}
