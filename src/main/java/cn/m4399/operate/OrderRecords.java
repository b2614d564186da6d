/*
 * Loads the pay options for an amount from the pay server, and keeps the last successful answer
 * for getLatest().
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.ApiUrls;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * The pay options the pay server gave for the latest order (ac=options).
 */
public class OrderRecords {
    /**
     * Starts as an empty PayOptions, so getLatest has an object before any load succeeds.
     */
    private PayOptions latest = new PayOptions();

    public void load(int money, final ResultCallback<PayOptions> callback) {
        // The user's uid and state are read when load is called, not when the answer arrives.
        UserModel user = ActivityTracker.getInstance().getUser();
        NetworkRequest.post().url(ApiUrls.PAY)
                .addBodyParam("ac", "options")
                .addBodyParam("uid", user.uid)
                .addBodyParam("state", user.state)
                .addBodyParam("money", String.valueOf(money))
                .execute(PayOptions.class, new ResultCallback<PayOptions>() {
                    @Override
                    public void onResult(AlResult<PayOptions> result) {
                        // A failed load keeps the previous options. The caller's callback gets the
                        // result either way, after latest is updated; with overlapping loads, the
                        // one answered last wins.
                        if (result.success()) {
                            latest = result.data();
                        }
                        callback.onResult(result);
                    }
                });
    }

    public PayOptions getLatest() {
        return latest;
    }
}
