/*
 * Singleton that runs at most one recharge at a time and reports its outcome once to the caller's
 * listener. recharge checks the in-flight flag, and prepareRecharge loads the pay config if
 * needed. startRecharge validates the order, asks the server for a pay page and branches on the
 * returned code. initRecharge loads pay info and the virtual-recharge flag, then launchChannelPage
 * picks a channel and opens RechargeActivity. The flags recharging, order, payStatus and
 * rechargeListener are shared across these steps, and the synchronized notifyResult and
 * finishRecharge clear recharging and drop the listener after their first report.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.FvDialogController;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OrderRecords;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayChannelConfig;
import cn.m4399.operate.PayOrderInfo;
import cn.m4399.operate.RechargeChannel;
import cn.m4399.operate.RechargeConfig;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.TextChecks;
import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.coupon.CouponFlow;
import cn.m4399.operate.recharge.coupon.CouponManager;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.recharge.order.history.OrderInquiryManager;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.recharge.status.StatusTracker;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RechargeManager {
    // Unknown status.
    public static final int STATUS_UNKNOWN = -1;
    // Persisted payment status while external activities launching.
    public static final int STATUS_PROCESSING = -2;
    private static final RechargeManager INSTANCE = new RechargeManager();
    /**
     * Posts to the main looper; it carries the two-second launch check, and that check clears
     * every pending callback on this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the pay config, the loaders, the coupon manager and the order history that the getters
     * below expose.
     */
    private final RechargeState state = new RechargeState();
    final WhiteListChecker whiteListChecker = new WhiteListChecker();
    private final CouponFlow couponFlow = new CouponFlow();
    private boolean cloudMode;
    /**
     * Set before any network work starts; cleared by notifyResult, finishRecharge, cancelRecharge
     * and the config-load failure in prepareRecharge.
     */
    boolean recharging;
    /**
     * Null until a recharge step sets it; getPayStatus supplies a code-9 fallback while it is
     * null.
     */
    private PayStatus payStatus;
    private PayOrderInfo order;
    private OperateCenter.OnRechargeFinishedListener rechargeListener;

    private RechargeManager() {
    }

    private void launchChannelPage(final Activity activity) {
        final String preferredChannel = pickChannel();
        // With no usable channel, status 5 is reported through finishRecharge and no activity is
        // started.
        if (preferredChannel == null) {
            payStatus = new PayStatus(5)
                    .setDetails(ResUtils.stringId("m4399_ope_pay_error_no_available_channel"));
            finishRecharge();
        } else {
            order.setChannel(preferredChannel);
            order.setCouponCode(getCouponCode(preferredChannel));

            // Ensure option list is ready while starting channel GUI.
            state.optionLoader.reload();

            // To avoid the situation that the status is kept unreported for ever, once we've set
            // up a timer to tack the status after we've finishing launching channel activity.
            payStatus = new PayStatus(STATUS_PROCESSING)
                    .setDetails(ResUtils.stringId("m4399_ope_pay_status_processing_details"))
                    .setTips(ResUtils.stringId("m4399_ope_pay_status_processing_tips"));
            AbsActivity.with(activity, RechargeActivity.class)
                    .fragment(ChannelFragment.class)
                    .start();
            // If RechargeActivity's onCreate has not moved the status off STATUS_PROCESSING within
            // 2000 ms, the recharge fails with code 5 and the "activity not start" message.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (payStatus != null && payStatus.code == STATUS_PROCESSING) {
                        notifyResult(new AlResult<Void>(5, false,
                                ResUtils.stringId("m4399_ope_pay_error_activity_not_start")));
                        mainHandler.removeCallbacksAndMessages(null);
                    }
                }
            }, 2000);
        }
    }

    private void initRecharge(final Activity activity, final ProgressDialog progress) {
        state.loadPayInfo(activity, new OpeResultListener() {
            @Override
            public void onResult(final int code, String message) {
                // Code 0 from loadPayInfo means the pay info is ready; any other code fails the
                // recharge with code 5 and the loader's message.
                if (code == 0) {
                    whiteListChecker.queryVirtualRecharge(new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(AlResult<Boolean> response) {
                            // The dialog is dismissed only while its activity is alive, so a
                            // destroyed activity is not touched.
                            if (ActivityUtils.isAlive(activity)) {
                                progress.dismiss();
                            }

                            // With the switch off, queryVirtualRecharge still answers success with
                            // false, so this path opens the channel page whether or not the user
                            // is whitelisted; only a failed query ends the recharge.
                            if (response.success()) {
                                launchChannelPage(activity);
                            } else {
                                notifyResult(new AlResult<Void>(5,
                                        false, response.message()));
                            }
                        }
                    });
                } else {
                    if (ActivityUtils.isAlive(activity)) {
                        progress.dismiss();
                    }

                    notifyResult(new AlResult<Void>(5,
                            false, message));
                }
            }
        });
    }

    private boolean isYunGame(JSONObject json) {
        // A null json or a missing "yun_game" key counts as not a cloud game.
        return json != null && json.optInt("yun_game", 0) == 1;
    }

    /**
     * Marks recharging before any network work, so a second recharge call is rejected while this
     * one is pending. If the PayChecker rejects the order, it reports the failure and only the
     * dialog is dismissed here.
     */
    private void startRecharge(final Activity activity,
                               final ProgressDialog progress,
                               final Order order,
                               final OperateCenter.OnRechargeFinishedListener callback) {
        this.order = PayOrderInfo.from(order);
        this.rechargeListener = callback;
        recharging = true;

        // The channel store is refreshed from the current config before the order is checked.
        PayChannelStore.updateChannels(state.getPayConfig());

        // Ensure the pay info is available!
        if (new PayChecker().canRecharge(order, getConfig(), activity)) {
            // The config's payment id is the order's first channel; launchChannelPage may replace
            // it later.
            this.order.setChannel(getConfig().payment.id);
            new PayIndexRequest().requestPayPage(order, new ResultCallback<JsonResponse>() {
                @Override
                public void onResult(AlResult<JsonResponse> result) {
                    // Just start pay activity if is cloud version.
                    if (OperateCenter.getInstance().getConfig().isForCloud()) {
                        initRecharge(activity, progress);
                        return;
                    }

                    final int code = result.code();
                    switch (code) {
                        // 200 means the pay page was granted: a cloud-game flag hands the order to
                        // CloudPayHandler, and otherwise the normal flow continues.
                        case 200:
                            if (isYunGame(result.data().getJson())) {
                                progress.dismiss();
                                new CloudPayHandler(callback).forwardToGameBox(order);
                            } else {
                                initRecharge(activity, progress);
                            }
                            break;
                        case 11321:
                        case 11320:
                            // For 11320 and 11321 a dialog is shown first; the flow continues only
                            // if it reports success, otherwise the recharge fails with that server
                            // code.
                            progress.dismiss();
                            new FvDialogController().show(activity, result.data().getJson(),
                                    new ResultCallback<Void>() {
                                        @Override
                                        public void onResult(AlResult<Void> response) {
                                            if (response.success()) {
                                                initRecharge(activity, progress);
                                            } else {
                                                notifyResult(new AlResult<Void>(code, false, response.message()));
                                            }
                                        }
                                    });
                            break;
                        // For 11323 the recharge ends with the server code once the intercept
                        // dialog is closed.
                        case 11323:
                            progress.dismiss();
                            new FvDialogController().showIntercept(activity, result.data().getJson(),
                                    new ResultCallback<Void>() {
                                        @Override
                                        public void onResult(AlResult<Void> response) {
                                            notifyResult(new AlResult<Void>(code, false, result.message()));
                                        }
                                    });
                            break;
                        default:
                            progress.dismiss();
                            AccountLauncher.showErrorOnUi(activity, code, result.message());
                            // Any other code fails, except 58: for example code 58 reports success
                            // true with the server message, while code 500 reports false.
                            notifyResult(new AlResult<Void>(code, code == 58, result.message()));
                    }
                }
            });
        } else {
            progress.dismiss();
        }
    }

    private String pickChannel() {
        // By default, pick preferred channel.
        final List<PayChannelConfig> sorted = getConfig().sortedChannels();
        // Expects at least one configured channel, since element 0 is read without a check.
        final String preferredId = sorted.get(0).id;
        String preferredChannel = PayChannelStore.getLatestChannel(preferredId);
        // Example: sorted is [A, B] and the latest channel stored for A is C; C is returned if the
        // order supports it, otherwise the first of A and B that it supports, and null if it
        // supports neither.
        if (TextChecks.isNotEmpty(preferredChannel) && order.supportsChannel(preferredChannel)) {
            // Preferred channel is supported, just use that.
            return preferredChannel;
        }

        // Preferred channel is unsupported, just pick the first supported channel.
        for (PayChannelConfig channel : sorted) {
            if (order.supportsChannel(channel.id)) {
                return channel.id;
            }
        }

        return null;
    }

    public static RechargeManager getInstance() {
        return INSTANCE;
    }

    public RechargeConfig getConfig() {
        return state.getPayConfig();
    }

    /**
     * Never returns null; when a coupon applies, it is the first available one, whatever channel
     * id is passed.
     */
    public String getCouponCode(String channelId) {
        if (isCloudPayable()) {
            return "";
        }

        // Has not prepared the channel, so just return an empty coupon id(cannot be null).
        if (TextChecks.isEmpty(channelId)) {
            return "";
        }

        List<Coupon> available = getAvailableCoupons();
        if (available.size() > 0) {
            return available.get(0).code;
        }

        return "";
    }

    public void recharge(Activity activity, Order order, OperateCenter.OnRechargeFinishedListener callback) {
        Logger.debug("*****************: %s, %s", recharging, order);

        // A null callback is only logged, and recharging is left unchanged.
        if (callback == null) {
            Logger.error("4399 Operate SDK: recharge callback CANNOT be null!");
            return;
        }

        // A second call made while one is in flight gets code 5 at once, and the running recharge
        // is not affected.
        if (recharging) {
            callback.onRechargeFinished(false, 5,
                    ResUtils.getString(ResUtils.stringId("m4399_ope_pay_error_repeat_call")));
            return;
        }

        recharging = true;
        ProgressDialog progress = ProgressDialog.create(activity, ResUtils.stringId("m4399_ope_loading"));
        prepareRecharge(activity, progress, order, callback);
    }

    /**
     * Reuses a valid pay config; otherwise loads it first and reports failure with code 5 after
     * clearing recharging.
     */
    void prepareRecharge(final Activity activity,
                         final ProgressDialog progress,
                         final Order order,
                         final OperateCenter.OnRechargeFinishedListener callback) {
        Logger.debug("----------: prepareRecharge: %s", order);

        // Prepare pay config for activities while in recharging. If the pay config is there,
        // just start the activity.
        if (state.isPayConfigValid()) {
            startRecharge(activity, progress, order, callback);
        } else {
            state.loadPayConfig(new ResultCallback<RechargeConfig>() {
                @Override
                public void onResult(AlResult<RechargeConfig> response) {
                    if (response.success()) {
                        startRecharge(activity, progress, order, callback);
                    } else {
                        progress.dismiss();
                        recharging = false;
                        // Reports through the passed callback directly, because startRecharge has
                        // not yet stored it as rechargeListener.
                        callback.onRechargeFinished(false, 5,
                                response.message());
                    }
                }
            });
        }
    }

    public void rechargeByCloud(Activity activity,
                                Map<String, String> args,
                                OperateCenter.OnRechargeFinishedListener callback) {
        Logger.debug("*******-------####: on going? %s, cloud pay args: %s", recharging, args);

        // This repeat check runs before the null check, so the callback is called here even in
        // that case.
        if (recharging) {
            callback.onRechargeFinished(false, 5,
                    ResUtils.getString(ResUtils.stringId("m4399_ope_pay_error_repeat_call")));
            return;
        }

        if (callback == null) {
            Logger.error("4399 Operate SDK: recharge callback CANNOT be null!");
            return;
        }

        // From here CloudPayHandler owns the flow and its reporting.
        recharging = true;
        new CloudPayHandler(callback).handleCloudPay(activity, args);
    }

    public void exitWithCode(FragmentActivity activity, int message) {
        Toaster.show(message);
        // Fails the recharge with code 3, using the same message id that the toast shows.
        notifyResult(new AlResult<Void>(3, false, message));
        if (ActivityUtils.isAlive(activity)) {
            activity.finish();
        }
    }

    public void addResultListener(OpeResultListener listener) {
        state.loadOrderStatus(listener);
    }

    public void addDeliveryListener(SingleGame.OnDeliveringGoodsListener listener) {
        state.setDeliveryListener(listener);
    }

    /**
     * Synchronized with finishRecharge; only the first report while recharging reaches the
     * listener, and later reports are ignored.
     */
    synchronized void notifyResult(AlResult<Void> response) {
        Logger.debug("+++++++++++++++++>>>>>: %s, %s, %s", recharging, order, response,
                this.rechargeListener == null);

        if (recharging) {
            if (rechargeListener != null) {
                rechargeListener.onRechargeFinished(response.success(),
                        response.code(),
                        response.message());
                rechargeListener = null;
            }
            recharging = false;
        }
    }

    public void saveOrderInfo(String openid, String order) {
        state.checkConfigChanged(openid, order);
    }

    public void setCloudMode(boolean isCloudMode) {
        this.cloudMode = isCloudMode;
    }

    public boolean checkBrokenState(FragmentActivity activity) {
        if (isStateBroken()) {
            // Make a fallback message.
            Context context = AppContext.context();
            // Falls back to a fixed text when no application context is available.
            String message = context != null
                    ? context.getString(ResUtils.stringId("m4399_error_broken_state"))
                    : "4399 Operate sdk: state broken";
            Toaster.show(message);
            // The broken status is stored so that later getPayStatus calls report it; returning
            // true tells the caller to stop.
            payStatus = new PayStatus(5).setMessage(message);
            if (ActivityUtils.isAlive(activity)) {
                activity.finish();
            }
            return true;
        }

        return false;
    }

    /**
     * getCouponManager and getCouponCache return the same object.
     */
    public CouponManager getCouponManager() {
        return state.couponManager;
    }

    public CouponFlow getCouponFlow() {
        return couponFlow;
    }

    public CouponManager getCouponCache() {
        return state.couponManager;
    }

    public OrderInquiryManager getOrderHistory() {
        return state.orderHistoryTask;
    }

    public void cancelRecharge() {
        if (recharging) {
            // The cancellation is reported as status 1 through finishRecharge, after which status
            // and order are dropped, so getPayStatus falls back to code 9.
            payStatus = new PayStatus(1)
                    .setDetails(ResUtils.stringId("m4399_ope_pay_status_cancelled_details"));
            finishRecharge();
            recharging = false;
            payStatus = null;
            order = null;
        }
    }

    public double getBalance() {
        return state.balanceLoader.getBalance();
    }

    public OrderHistoryStore getOrderHistoryStore() {
        // Locks on state, so reads are serialized with code that locks state while it replaces the
        // history.
        synchronized (state) {
            return state.orderHistory;
        }
    }

    public void resetState() {
        state.refreshPayConfig();
    }

    public boolean isCloudPayable() {
        // True only when the config switch is on and the last whitelist result was positive.
        return getConfig().virtualRechargeSwitch && whiteListChecker.isWhiteListed();
    }

    public boolean isCloudMode() {
        return this.cloudMode;
    }

    public boolean isStateBroken() {
        ActivityTracker tracker = ActivityTracker.getInstance();
        // Broken when any one of these fails: logged in, an order with a channel, a valid tracked
        // user, a valid pay config.
        return !(OperateCenter.getInstance().isLogin() && order != null && order.channel != null
                && tracker.getUser().isValid() && state.isPayConfigValid());
    }

    public synchronized void finishRecharge() {
        Logger.debug("*****************>>>>>: %s, %s, %s, %s", recharging, order, payStatus,
                rechargeListener == null);

        if (recharging) {
            // Expects payStatus and order to be set while recharging. A non-successful status on
            // an order that asks for inquiry starts an order-history lookup by pid, uid and sign.
            if (!payStatus.isSuccess() && order.shouldInquire()) {
                getOrderHistory().inquire(order.getPid(), order.getUid(), order.getSign());
            }

            if (rechargeListener != null) {
                rechargeListener.onRechargeFinished(payStatus.isSuccess(),
                        payStatus.code,
                        payStatus.message);
                rechargeListener = null;
            }
            recharging = false;
        }
    }

    public PayOrderInfo getOrder() {
        return order;
    }

    public OrderRecords getOrderRecords() {
        return state.infoLoader;
    }

    public StatusTracker getStatusTracker() {
        return state.statusChecker;
    }

    public PayStatus getPayStatus() {
        // The fallback is a new object on each call, so changes made to it are not kept.
        return payStatus == null ?
                new PayStatus(9)
                        .setDetails(ResUtils.stringId("m4399_ope_pay_status_failed_details_null"))
                : payStatus;
    }

    public RechargeChannel getChannel() {
        return state.optionLoader;
    }

    public List<Coupon> getCouponHistory() {
        return state.couponManager.couponList.history;
    }

    public List<Coupon> getAvailableCoupons() {
        return state.couponManager.couponList.available;
    }
}
