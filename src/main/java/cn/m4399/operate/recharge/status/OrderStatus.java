/*
 * Parses the success_info answer. Success means a body code of 200; then the success page details
 * are read into info, and a VipInfo is built only when a vip object is present, so otherwise vip
 * stays null.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The pay server's account of a paid order (ac=success_info): what the success page shows, and
 * the player's VIP state after it.
 */
public class OrderStatus implements ResponseParser {
    public final SuccessInfo info = new SuccessInfo();
    public StatusTracker.VipInfo vip;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return json.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject json) {
        info.parse(json);
        JSONObject vipJson = json.optJSONObject("vip");
        if (vipJson != null) {
            vip = new StatusTracker.VipInfo(vipJson);
        }
    }
}
