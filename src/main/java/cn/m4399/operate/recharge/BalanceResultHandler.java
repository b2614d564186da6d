/*
 * Turns the parsed balance response into a Double result for the caller. On success it installs
 * the parsed cache in the loader. On the unusual state it shows a BalanceCaptcha, which later
 * answers the callback itself. An error state or a failed request passes its status on with the
 * loader's current cached amount.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class BalanceResultHandler implements ResultCallback<BalanceLoader.BalanceCache> {
    final BalanceLoader loader;
    /**
     * A raw type. Every result sent to it carries a Double amount.
     */
    final ResultCallback callback;
    final Activity activity;

    BalanceResultHandler(BalanceLoader loader, ResultCallback callback, Activity activity) {
        this.loader = loader;
        this.callback = callback;
        this.activity = activity;
    }

    private void handleBalance(AlResult<BalanceLoader.BalanceCache> successData) {
        BalanceLoader.BalanceCache value = successData.data();
        int state = value.state;
        if (state == BalanceLoader.BalanceCache.STATE_SUCCESS) {
            loader.balanceCache = value;

            callback.onResult(new AlResult<>(successData, Double.valueOf(value.amount)));
        } else if (state == BalanceLoader.BalanceCache.STATE_UNUSUAL) {
            // The callback is not called here. The captcha later either reports a failure or
            // repeats the request.
            new BalanceCaptcha(this, activity).show();
        } else {
            // Keep the old balance.
            callback.onResult(new AlResult<>(successData, Double.valueOf(loader.balanceCache.amount)));
        }
    }

    @Override
    public void onResult(AlResult<BalanceLoader.BalanceCache> result) {
        // A failed request never reaches handleBalance, so the cache is left as it was.
        if (result.success()) {
            handleBalance(result);
        } else {
            // Keep the old balance.
            callback.onResult(new AlResult<>(result, Double.valueOf(loader.balanceCache.amount)));
        }
    }
}
