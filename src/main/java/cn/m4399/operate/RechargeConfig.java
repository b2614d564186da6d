/*
 * Holds recharge settings parsed from a response's pay object, plus the list of pay channels.
 * parse fills the public fields. channels starts as an empty list until apply copies in the list
 * and count from a PayChannelList, so lookups, isEmpty and sorting see nothing before apply.
 * sortedChannels moves the most recently used channel to rank 0 and then sorts the list in place.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.recharge.PayChannelStore;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class RechargeConfig implements ResponseParser {
    public PayCurrency payment;
    public int orderLifetime;
    public boolean virtualRechargeSwitch;
    public String virtualRechargeUrl;
    public String customerTel;
    public String customerQq;
    public String couponSelectUrl;
    public String gameUnion;
    public String commonProblemUrl;
    public String historyKey;

    /**
     * apply stores the same list object, so the in-place sort in sortedChannels also reorders the
     * PayChannelList's list.
     */
    List<PayChannelConfig> channels = new ArrayList<>();
    /**
     * Taken from PayChannelList.count rather than counted from channels here.
     */
    int channelCount;

    public void apply(PayChannelList rechargeConfig) {
        channels = rechargeConfig.channels;
        channelCount = rechargeConfig.count;
    }

    /**
     * Returns the first channel whose id equals the argument, or null when none does; each
     * channel's id must be non-null.
     */
    public PayChannelConfig getChannel(String id) {
        for (PayChannelConfig ch : channels) {
            if (ch.id.equals(id)) {
                return ch;
            }
        }
        return null;
    }

    /**
     * Same lookup as getChannel: the first channel with a matching id, or null when none matches.
     */
    public PayChannelConfig findChannel(String selectedId) {
        for (PayChannelConfig it : channels) {
            if (it.id.equals(selectedId)) {
                return it;
            }
        }
        return null;
    }

    /**
     * Gives the last-used channel a currentRank of 0 and every other channel its own rank, then
     * sorts by PayChannelConfig's natural ordering. Returns the same list object it sorted.
     */
    public List<PayChannelConfig> sortedChannels() {
        // Get the latest payment id.
        final String latestId = PayChannelStore.getLatestChannel((String) null);
        // Set rank to 0 if the channel is same to the latest.
        for (PayChannelConfig channel : this.channels) {
            channel.currentRank = channel.id.equals(latestId) ? 0 : channel.rank;
        }

        Collections.sort(channels);

        return channels;
    }

    public boolean isEmpty() {
        return channels.size() == 0;
    }

    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject result) {
        // Accepts a result only when both "result" and "pay" are present, which parse relies on to
        // read pay without a null check.
        return new ResponseChecker().require(new String[]{"result", "pay"}).check(result);
    }

    @Override
    public void parse(JSONObject info) {
        JSONObject pay = info.optJSONObject("pay");
        this.payment = new PayCurrency(pay);
        // Falls back to 48 when the field is absent.
        this.orderLifetime = pay.optInt("pay_order_lifetime", 48);
        this.gameUnion = pay.optString("game_union");
        this.customerTel = pay.optString("customer_tel");
        // Falls back to a bundled string resource when the server omits the field.
        this.customerQq = pay.optString(
                "customer_qq",
                ResUtils.getString(ResUtils.stringId("m4399_ope_pay_help_qq_value"))
        );
        this.commonProblemUrl = pay.optString("common_problem_url");
        // Only the value 1 enables it; a missing field or any other number leaves it false.
        this.virtualRechargeSwitch = pay.optInt("virtual_recharge_switch", 0) == 1;
        this.virtualRechargeUrl = pay.optString("virtual_recharge_url");
        this.couponSelectUrl = pay.optString("coupon_select_url");
        this.historyKey = pay.optString("history_key");
    }

    @Override
    public String toString() {
        // The labels bzTestSwitched and bzTestUrl print virtualRechargeSwitch and
        // virtualRechargeUrl; each channel goes on its own indented line.
        return "PayConfig {\n" + "\tcurrency=" + payment + "\n" +
                "\torderLifetime=" + orderLifetime + "\n" +
                "\tbzTestSwitched=" + virtualRechargeSwitch + "\n" +
                "\tbzTestUrl=" + virtualRechargeUrl + "\n" +
                "\tchannelList=" + TextUtils.join("\n\t", channels) + "\n" + "\t}";
    }
}
