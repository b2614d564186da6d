/*
 * Ties recharge data to whoever is signed in. A successful pay config load calls onUserLoggedIn,
 * which records the device info, registers this as a user observer and, for a valid user, runs
 * onUserChanged. That binds the uid, builds the order history store from the config's historyKey,
 * restarts order inquiry when a delivery listener is set, and drops the cached balance. Later user
 * changes arrive through update, which switches, clears or keeps the user. loadPayInfo and
 * loadOrderStatus each run parallel loads and report once through a MultiResultListener.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.RechargeConfig;
import cn.m4399.operate.PayConfigStore;
import cn.m4399.operate.RechargeChannel;
import cn.m4399.operate.PayOptions;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.OrderRecords;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.recharge.status.OrderStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.MultiResultListener;
import cn.m4399.operate.support.ResultCallback;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the pay config, balance, coupons and order history for the current user, and follows user
 * changes as an Observer.
 */
class RechargeState implements Observer {
    /**
     * The loaders below are created once and live as long as this object; user changes clear the
     * balance cache but never recreate them.
     */
    final PayConfigStore payConfigStore = new PayConfigStore();
    final BalanceLoader balanceLoader = new BalanceLoader();
    final cn.m4399.operate.recharge.coupon.CouponManager couponManager = new cn.m4399.operate.recharge.coupon.CouponManager();
    final RechargeChannel optionLoader = new RechargeChannel();
    final OrderRecords infoLoader = new OrderRecords();
    final cn.m4399.operate.recharge.status.StatusTracker statusChecker = new cn.m4399.operate.recharge.status.StatusTracker();

    /**
     * Null while no user is bound, after logout, or when the config was missing at the moment the
     * user was bound.
     */
    OrderHistoryStore orderHistory;
    cn.m4399.operate.recharge.order.history.OrderInquiryManager orderHistoryTask;

    /**
     * The bound uid; null until the first user is bound and again after logout, which update uses
     * to tell a first user from a switch.
     */
    private String uid;
    /**
     * Device info JSON captured on each successful config load; checkConfigChanged compares its
     * GAME_KEY with the current one.
     */
    private String deviceInfo;
    private SingleGame.OnDeliveringGoodsListener deliveryListener;

    public RechargeState() {
    }

    /**
     * Stops any running inquiry task before starting a new one.
     */
    private void onUserChanged(String newUid) {
        uid = newUid;
        // historyKey is read from payConfigStore.config; without it there is no history store.
        orderHistory = payConfigStore.config == null ? null
                : new OrderHistoryStore(uid, payConfigStore.config.historyKey);

        // Without a delivery listener no inquiry is started here.
        if (deliveryListener != null) {
            if (orderHistoryTask != null) {
                // Stopping the previous task first keeps a single inquiry running per holder when
                // the user switches.
                orderHistoryTask.stop();
            }
            orderHistoryTask = new cn.m4399.operate.recharge.order.history.OrderInquiryManager(deliveryListener);
            orderHistoryTask.start();
        }

        // Balance is cached per user, so any user change drops it.
        balanceLoader.clearCache();
    }

    /**
     * Runs after each successful config load; the user observer is registered again each time.
     */
    private void onUserLoggedIn() {
        deviceInfo = ActivityTracker.getInstance().getDeviceInfo();

        ActivityTracker.getInstance().addUserObserver(this);
        UserModel info = ActivityTracker.getInstance().getUser();
        if (info.isValid()) {
            onUserChanged(info.uid);
        }
    }

    private void onUserLoggedOut() {
        // uid goes back to null rather than empty, so the next update is handled as a first user.
        uid = null;
        orderHistory = null;

        if (orderHistoryTask != null) {
            orderHistoryTask.stop();
            orderHistoryTask = null;
        }

        balanceLoader.clearCache();
    }

    /**
     * An empty config counts as invalid, the same rule PayChecker applies.
     */
    boolean isPayConfigValid() {
        return payConfigStore.config != null && !payConfigStore.config.isEmpty();
    }

    RechargeConfig getPayConfig() {
        return payConfigStore.config;
    }

    void loadPayConfig(final ResultCallback<RechargeConfig> callback) {
        // On success the user is rebound through onUserLoggedIn before the caller hears the
        // result, so the caller already finds device info and history set.
        payConfigStore.load(
                new ResultCallback<RechargeConfig>() {
                    @Override
                    public void onResult(AlResult<RechargeConfig> result) {
                        if (result.success()) {
                            onUserLoggedIn();
                        }
                        callback.onResult(result);
                    }
                });
    }

    void refreshPayConfig() {
        // Like loadPayConfig but with no caller to tell; a failure only skips onUserLoggedIn.
        payConfigStore.load(
                new ResultCallback<RechargeConfig>() {
                    @Override
                    public void onResult(AlResult<RechargeConfig> result) {
                        if (result.success()) {
                            onUserLoggedIn();
                        }
                    }
                });
    }

    /**
     * A listener set after login starts order inquiry at once if no uid has been bound yet.
     */
    void setDeliveryListener(SingleGame.OnDeliveringGoodsListener deliveryListener) {
        this.deliveryListener = deliveryListener;

        UserModel info = ActivityTracker.getInstance().getUser();
        // Binds only when no uid is bound yet; if a user is already bound, the new listener is
        // stored but no inquiry starts until the next user change.
        if (TextUtils.isEmpty(uid) && info.isValid()) {
            onUserChanged(info.uid);
        }
    }

    /**
     * A different or unknown GAME_KEY drops the pay config; a same game with another uid only
     * swaps the user's history.
     */
    void checkConfigChanged(String deviceInfo, String uid) {
        // Validate the device information of previous pay config.
        boolean sameGame = false;
        try {
            // With no previous device info sameGame stays false, so the first call always clears
            // the config.
            if (this.deviceInfo != null) {
                // A parse failure of either string lands in the catch and leaves sameGame false,
                // which clears the config. A missing GAME_KEY reads as "", so two infos that both
                // lack it count as the same game.
                JSONObject prevJson = new JSONObject(this.deviceInfo);
                JSONObject currJson = new JSONObject(deviceInfo);
                sameGame = TextUtils.equals(prevJson.optString("GAME_KEY"),
                        currJson.optString("GAME_KEY"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Clearing the config returns before the uid check, and this.deviceInfo is not updated
        // here; only onUserLoggedIn sets it on the next successful load.
        if (!sameGame) {
            Logger.info("CloudPay: clear previous pay config");
            payConfigStore.config = null;
            return;
        }
        // Revalidate the order history while different user uid.
        if (!TextUtils.equals(uid, this.uid)) {
            Logger.info("CloudPay: create new user pay history");
            onUserChanged(uid);
        }
    }

    void loadPayInfo(final Activity activity, final OpeResultListener listener) {
        // Reports once, after all three loads below have been collected.
        final MultiResultListener dispatcher =
                new MultiResultListener(3) {
                    @Override
                    public void onResult(int code, String msg) {
                        listener.onResult(code, msg);
                    }
                };

        // Get user balance.
        balanceLoader.clearCache();
        // The cache is dropped first, so the page gets a fresh balance rather than one from an
        // earlier load.
        balanceLoader.loadBalance(activity,
                new ResultCallback<Double>() {
                    @Override
                    public void onResult(AlResult<Double> result) {
                        dispatcher.collect(result);
                    }
                });

        // Get pay options.
        infoLoader.load(RechargeManager.getInstance().getOrder().order.money(),
                new ResultCallback<PayOptions>() {
                    @Override
                    public void onResult(AlResult<PayOptions> result) {
                        dispatcher.collect(result);
                    }
                });

        // Get coupons.
        couponManager.load(RechargeManager.getInstance().getOrder().order.money(),
                new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        dispatcher.collect(result);
                    }
                });
    }

    void loadOrderStatus(final OpeResultListener callback) {
        // Reports once, after both loads have been collected.
        final MultiResultListener dispatcher =
                new MultiResultListener(2) {
                    @Override
                    public void onResult(int code, String msg) {
                        callback.onResult(code, msg);
                    }
                };

        // Step1: check pay status.
        statusChecker.reset();
        statusChecker.check(
                new ResultCallback<OrderStatus>() {
                    @Override
                    public void onResult(AlResult<OrderStatus> result) {
                        dispatcher.collect(result);
                    }
                });

        // Step2: load channel options.
        optionLoader.load(
                new ResultCallback<RechargeChannel.ChannelOptions>() {
                    @Override
                    public void onResult(AlResult<RechargeChannel.ChannelOptions> result) {
                        dispatcher.collect(result);
                    }
                });
    }

    @Override
    public void update(Observable observable, Object data) {
        // Re-create order store for specified user if uid has changed.
        if (data instanceof UserModel) {
            // Only UserModel payloads are handled; any other data from the observable is ignored.
            UserModel info = (UserModel) data;

            // No user yet, create the store for this one.
            if (uid == null) {
                onUserChanged(info.uid);
                return;
            }

            // User logged out, clear cache.
            if (TextUtils.isEmpty(info.uid)) {
                onUserLoggedOut();
                return;
            }
            // Re-validate store if user has been changed.
            if (!TextUtils.equals(info.uid, uid)) {
                // The same uid again falls through with no work, so repeated updates for one user
                // keep the store and the running inquiry.
                onUserChanged(info.uid);
            }
        }
    }
}
