/*
 * Fetches the channel texts for the current order with ac=channel, sending the order's channel id
 * and pid, and keeps them in options. getName and getTips read the last response: texts from a
 * successful load, or empty strings after a failed one.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ApiUrls;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The texts the pay server has for the order's channel (ac=channel): a status text to show in
 * place of the status message and tips for the status page.
 */
public class RechargeChannel {
    private ChannelOptions options = new ChannelOptions();

    public void load(final ResultCallback<ChannelOptions> callback) {
        // With no current order, empty strings are sent for both pay_type and order.
        PayOrderInfo order = RechargeManager.getInstance().getOrder();
        NetworkRequest.post().url(ApiUrls.PAY)
                .addBodyParam("ac", "channel")
                .addBodyParam("pay_type", order == null ? "" : order.channelId())
                .addBodyParam("order", order == null ? "" : order.getPid())
                .execute(ChannelOptions.class, new ResultCallback<ChannelOptions>() {
                    @Override
                    public void onResult(AlResult<ChannelOptions> result) {
                        // A failed load resets the texts to empty, so no stale texts from an
                        // earlier channel or order remain.
                        options = result.success() ? result.data() : new ChannelOptions();
                        // The caller gets the raw result, including a failure.
                        callback.onResult(result);
                    }
                });
    }

    /**
     * Loads the texts again, for no one waiting.
     */
    public void reload() {
        // A callback that does nothing; only the side effect on options matters.
        load(new ResultCallback<ChannelOptions>() {
            @Override
            public void onResult(AlResult<ChannelOptions> result) {
            }
        });
    }

    public String getName() {
        return options.name;
    }

    public String getTips() {
        return options.tips;
    }

    public static class ChannelOptions implements ResponseParser {
        String name = "";
        String tips = "";

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Success depends only on the body's code being 200.
            return json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
            name = json.optString("name");
            tips = json.optString("tips");
        }
    }
}
