/*
 * Loads the game's pay config and its channel list with one ac=config request, then keeps the
 * merged result in config. The same response body is parsed twice, once as RechargeConfig and once
 * as PayChannelList. The channels are applied to the config before it is stored, so config only
 * ever holds a config that has its channels. The caller always gets exactly one result, whether
 * the request fails, the parsing fails or everything succeeds.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.ApiUrls;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;

/**
 * The game's pay config, loaded from the pay server (ac=config) with its channels.
 */
public class PayConfigStore {
    public RechargeConfig config;

    /**
     * A failed load keeps the config there was.
     */
    public void load(final ResultCallback<RechargeConfig> callback) {
        ActivityTracker tracker = ActivityTracker.getInstance();
        NetworkRequest.post().url(ApiUrls.PAY)
                .addBodyParam("ac", "config")
                .addBodyParam("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .addBodyParam("device", tracker.getDeviceInfo())
                .addBodyParam("state", tracker.getUser().state)
                .execute(new ResultCallback<NetworkResponse>() {
                    @Override
                    public void onResult(AlResult<NetworkResponse> result) {
                        if (!result.success()) {
                            // A transport failure is passed on as a RechargeConfig result, and
                            // config is left untouched.
                            callback.onResult(new AlResult<RechargeConfig>(result));
                            return;
                        }
                        AlResult<RechargeConfig> parsed = result.data().parseAs(RechargeConfig.class);
                        AlResult<PayChannelList> channels = result.data().parseAs(PayChannelList.class);
                        // The stored config is replaced only when both parses succeed; half a
                        // result never overwrites a good config.
                        if (parsed.success() && channels.success()) {
                            parsed.data().apply(channels.data());
                            config = parsed.data();
                        }
                        // Errors are reported in a fixed order: a RechargeConfig parse failure
                        // first, then a channel list failure, otherwise the merged config.
                        callback.onResult(!parsed.success() ? new AlResult<RechargeConfig>(parsed)
                                : channels.success() ? parsed : new AlResult<RechargeConfig>(channels));
                    }
                });
    }
}
