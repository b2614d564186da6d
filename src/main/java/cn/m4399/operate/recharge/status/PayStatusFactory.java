/*
 * Builds the page shown after a recharge attempt, picking a PayStatusPage subclass from the status
 * code held by RechargeManager. createStatus maps codes 41 and 0 to success pages and 2 and every
 * other code to abnormal pages. Each page fills its root view in showContent and adds title bar
 * actions in addEntry. The richest success page fills coupon grids through ItemAdapter and
 * CouponItemHolder. Coupon click handlers reach the current activity through the shared static
 * weak reference set while binding, and report each click through reportCouponAction.
 */
package cn.m4399.operate.recharge.status;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.AdBanner;
import cn.m4399.operate.Analytics;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ItemViewBinder;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayOrderInfo;
import cn.m4399.operate.coupon.VipNotice;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.recharge.faq.ServiceCallHelper;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.app.TitleBar;
import cn.m4399.operate.support.component.progress.ProgressHelper;
import cn.m4399.operate.support.network.ImageFetcher;
import cn.m4399.operate.support.network.NetworkImageView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

class PayStatusFactory {
    /**
     * One cached singleton for every page here. Status code, tracker info, customer config and
     * channel tips are all read from it when a page binds, not when the class loads.
     */
    private final static RechargeManager manager = RechargeManager.getInstance();

    /**
     * Activity that item click handlers use to open the game box or go back. It is held weakly so
     * that a leftover coupon click listener does not keep a finished activity alive. It is set in
     * bindCouponPage and must be checked with ActivityUtils.isAlive before use.
     */
    private static WeakReference<AbsActivity> activityRef;

    /**
     * Reads the current pay status code on each call. Code 41 always gives the basic success page,
     * whatever intermediate and the coupons are. Code 0 gives the sketch page while intermediate,
     * else the complex page if the tracker has coupons, else the basic one. For example code 0,
     * intermediate false and coupons present gives ComplexSuccessStatus. Only these two codes
     * switch cloud mode on. Code 2 gives the history page, and any other code, such as 1 or -1,
     * falls through to the FAQ page.
     */
    static PayStatusPage createStatus(boolean intermediate) {
        final int code = manager.getPayStatus().code;
        if (code == 41) {
            manager.setCloudMode(true);
            return new BasicSuccessStatus();
        }
        if (code == 0) {
            manager.setCloudMode(true);
            if (intermediate) {
                return new SketchSuccessStatus();
            }
            if (manager.getStatusTracker().hasCoupons()) {
                return new ComplexSuccessStatus();
            }
            return new BasicSuccessStatus();
        }
        if (code == 2) {
            return new HistoryAbnormalStatus();
        }
        return new FaqAbnormalStatus();
    }

    /**
     * Packs the click label, the destination, the coupon id, the game key, the SDK version and the
     * current order's pid into one JSON object. It records the object's string form as analytics
     * event 110. If a put throws JSONException, the trace is printed and no event is recorded.
     */
    private static void reportCouponAction(String id, String text,
                                           String where) {
        try {
            final JSONObject object = new JSONObject();
            object.put("text", text);
            object.put("goto", where);
            object.put("coupon_id", id);
            object.put(
                    "gamekey",
                    OperateCenter.getInstance().getConfig()
                            .getGameKey());
            object.put(
                    "sdk_version",
                    ActivityTracker.getSdkVersion());
            object.put(
                    "orderid",
                    RechargeManager
                            .getInstance()
                            .getOrder()
                            .getPid());
            Analytics.record(
                    110,
                    String.valueOf(object));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Interim success page shown while the final result is still unknown. It skips the base
     * showContent and binds only the title bar, then starts the spinner and a refresh request.
     */
    private static class SketchSuccessStatus extends PayStatusPage {

        public SketchSuccessStatus() {
            layoutId = ResUtils.layoutId("m4399_ope_pay_status_success_fragment_sketch");
        }

        @Override
        void showContent(final AbsActivity activity, View root,
                         final StatusCallback callback) {
            bindTitleBar(activity, root);

            // 展示 VIP 升级
            new VipNotice().start(activity);

            // 启动底部转圈
            final ImageView spinner = root.findViewById(ResUtils.id("m4399_progress_circle"));
            ProgressHelper.setColor(spinner, ResUtils.getColor(ResUtils.colorId("m4399_color_progress")), 0);

            // 从服务器请求最新的状态
            new StatusRequests.RefreshRequest().execute(new OpeResultListener() {
                @Override
                public void onResult(int code, String message) {
                    callback.onStatusChanged();
                }
            });
        }

        /**
         * Leaves the title bar with no action on this page.
         */
        @Override
        void addEntry(AbsActivity activity, TitleBar titleBar) {
            // Do not show any entry.
        }
    }

    private static class BasicSuccessStatus extends PayStatusPage {

        public BasicSuccessStatus() {
            layoutId = ResUtils.layoutId("m4399_ope_pay_status_success_fragment_basic");
        }

        @Override
        void showContent(final AbsActivity activity, View root, StatusCallback callback) {
            // Runs the base page binding before the VIP notice and the status text are added to
            // the same root.
            super.showContent(activity, root, callback);

            // 展示 VIP 升级
            new VipNotice().start(activity);

            // 绑定充值状态
            bindStatus(root);
        }

        @Override
        void addEntry(AbsActivity activity, TitleBar titleBar) {
            // Do not show any entry.
        }
    }

    /**
     * Inherits the basic page's binding and adds coupons, the ad banner and a promotion image. It
     * uses its own layout, set after the parent constructor has assigned the basic one.
     */
    private static class ComplexSuccessStatus extends BasicSuccessStatus {

        public ComplexSuccessStatus() {
            layoutId = ResUtils.layoutId("m4399_ope_pay_status_success_fragment_complex");
        }

        @Override
        void showContent(final AbsActivity activity, View root, StatusCallback callback) {
            // The parent call already binds the status text and starts a VIP notice, so this
            // method only adds the coupon, ad and promotion parts.
            super.showContent(activity, root, callback);
            // 展示 VIP 升级
            new VipNotice().start(activity);

            // 绑定优惠券
            bindCouponPage(activity, root);

            // 绑定广告
            bindAdBanner(root);

            // 充值成功推广活动
            bindRecommendActivities(activity, root);
        }

        /**
         * The second parameter receives the separator container from bindCouponPage, not the
         * obtained-title container. Its visibility sets the grid's left padding below.
         */
        private void bindContinueCoupons(View root,
                                         LinearLayout containerObtainTitle,
                                         final LinearLayout containerContinueTitle,
                                         final SuccessInfo info) {
            // 再来一单标题
            final TextView continueTitle
                    = root.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_tv_title_continue"));
            continueTitle.setText(Html.fromHtml(info.continueTitle));
            containerContinueTitle.setVisibility(TextUtils.isEmpty(info.continueTitle)
                    ? View.GONE : View.VISIBLE);

            // 再来一单
            final GridView gvCoupons = root.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_gv_continue"));
            // Padding example for the call that follows: with the separator visible and the title
            // view visible, the grid gets 20dp left and 12dp top padding. With both hidden it sits
            // at 0 and 0.
            ItemAdapter adapter = new ItemAdapter<>(
                    gvCoupons,
                    info.continueCoupons,
                    CouponItemHolder.class,
                    ResUtils.layoutId("m4399_ope_pay_status_success_coupon_item"));
            // 根据前面元素的可见性设置列表的左边距和上边距
            gvCoupons.setPadding(containerObtainTitle.getVisibility() == View.VISIBLE?
                    ResUtils.dpToPx(20) : 0,
                    continueTitle.getVisibility() == View.VISIBLE? ResUtils.dpToPx(12) : 0, 0, 0);
            gvCoupons.setAdapter(adapter);
            // An empty continue list hides the grid, but the adapter is still attached to it.
            gvCoupons.setVisibility(info.continueCoupons.size() > 0
                    ? View.VISIBLE : View.GONE);
        }

        /**
         * Fills the grid of coupons already credited to the account. The title container is hidden
         * when the title is empty. The grid is hidden when the list is empty.
         */
        private void bindObtainedCoupons(View root, SuccessInfo info,
                                         LinearLayout containerObtain,
                                         TextView obtainedTitle) {
            // 已到账的标题，如果为空，表示不显示
            obtainedTitle.setText(Html.fromHtml(info.obtainedTitle));
            containerObtain.setVisibility(TextUtils.isEmpty(info.obtainedTitle)
                    ? View.GONE : View.VISIBLE);

            // 已到账优惠券
            final GridView gvCoupons = root.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_gv_obtained"));
            ItemAdapter adapter = new ItemAdapter<>(
                    gvCoupons,
                    info.obtainedCoupons,
                    CouponItemHolder.class,
                    ResUtils.layoutId("m4399_ope_pay_status_success_coupon_item"));
            gvCoupons.setAdapter(adapter);
            gvCoupons.setVisibility(info.obtainedCoupons.size() > 0 ? View.VISIBLE : View.GONE);
            // 标题为空时不留顶部间距
            int paddingTop = TextUtils.isEmpty(info.obtainedTitle)? 0 : ResUtils.dpToPx(12);
            // 优惠券列表间距
            int paddingBottom = info.continueCoupons.size() > 0 ? ResUtils.dpToPx(16) : 0;
            // Example: a non-empty title and three continue coupons give top 12dp and bottom 16dp.
            // An empty title and no continue coupons give no vertical padding.
            gvCoupons.setPadding(0, paddingTop, 0, paddingBottom);
        }

        /**
         * The containerObtain parameter is the separator between the two grids. It is shown only
         * when both lists have at least one coupon. If either list is empty it is GONE, so the
         * margin change below has no visible effect.
         */
        private void bindCouponsContainer(SuccessInfo info,
                                          LinearLayout containerObtain,
                                          final LinearLayout containerToContinue) {
            // 如果两种列表都有，就显示中间的标题
            containerObtain.setVisibility(info.obtainedCoupons.size() == 0 ||
                    info.continueCoupons.size() == 0 ? View.GONE : View.VISIBLE);
            final LinearLayout.LayoutParams params
                    = (LinearLayout.LayoutParams) containerObtain.getLayoutParams();
            // 等待容器测量完成之后再调整边距
            containerToContinue.post(new Runnable() {
                @Override
                public void run() {
                    params.setMargins(0, ResUtils.dpToPx(6),
                            ResUtils.dpToPx(12), containerToContinue.getMeasuredHeight() - ResUtils.dpToPx(14));
                    containerObtain.requestLayout();
                }
            });
        }

        /**
         * Fallback card for when no coupon was handed out. It reuses the obtained title view and
         * its container. It runs last in bindCouponPage, so its title and visibility replace those
         * set by bindObtainedCoupons.
         */
        private void bindExchangeEntry(final AbsActivity activity, View root, LinearLayout containerObtain, SuccessInfo info,
                                       TextView obtainedTitle) {
            final RelativeLayout obtain
                    = root.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_rl_obtain"));

            // 当有已到账或者再来一单优惠券的时候，不显示兑换入口
            if (info.obtainedCoupons.size() > 0 || info.continueCoupons.size() > 0) {
                obtain.setVisibility(View.GONE);
                return;
            }
            final SuccessInfo.ObtainInfo exchange = info.exchange;

            // 没有或者不显示领取入口
            if (TextUtils.isEmpty(exchange.buttonText)) {
                obtain.setVisibility(View.GONE);
                return;
            }

            obtainedTitle.setText(Html.fromHtml(exchange.title));
            containerObtain.setVisibility(TextUtils.isEmpty(exchange.title)
                    ? View.GONE : View.VISIBLE);
            TextView money = root.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_tv_money"));
            TextView minRecharge = root.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_tv_min_recharge"));
            TextView obtainTv = root.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_tv_obtain"));

            // 金额
            money.setText(exchange.money);
            // 使用条件
            String min = exchange.minRecharge;
            // "0" shows the no-threshold text. Any other non-empty value, such as "6", is
            // formatted into the condition template. An empty value leaves the layout's own text.
            if (!TextUtils.isEmpty(min))
                minRecharge.setText("0".equals(min) ?
                        ResUtils.getString(ResUtils.stringId("m4399_ope_pay_retain_coupon_no_threshold")) :
                        ResUtils.format(ResUtils.getString("m4399_ope_message_pay_success_condition"), min));

            // 领取
            obtainTv.setText(exchange.buttonText);
            // Unlike the item buttons, which pass their coupon id, this click gives the game box
            // launcher an empty coupon id.
            obtain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new GameBoxLauncher()
                            .openCoupon("")
                            .launchHtmlDialog(activity);
                }
            });
        }

        /**
         * The root is cast to ViewGroup, so a root that is not a ViewGroup throws
         * ClassCastException here.
         */
        private void bindAdBanner(View root) {
            new AdBanner()
                    .bind((ViewGroup) root);
        }

        /**
         * When the ad is marked hidden, the method returns before touching the container, so the
         * container keeps the visibility set in the layout.
         */
        private void bindRecommendActivities(final AbsActivity activity,
                                             View root) {
            final SuccessInfo.AdInfo ad = manager.getStatusTracker().getInfo().ad;
            if (ad.hidden) {
                return;
            }
            LinearLayout container
                    = root.findViewById(ResUtils.id("m4399_ope_pay_recommend_activities_ll"));
            container.setVisibility(View.VISIBLE);

            RadioButton title
                    = root.findViewById(ResUtils.id("m4399_ope_pay_recommend_activities_title"));
            title.setText(Html.fromHtml(ad.title));

            final NetworkImageView networkImageView
                    = root.findViewById(ResUtils.id("m4399_ope_pay_recommend_activities_iv"));
            // Each click parses the ad target into a fresh ActionInfo before routing, then records
            // analytics event 111.
            networkImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ActionRouter.ActionInfo actionInfo = new ActionRouter.ActionInfo();
                    actionInfo.parse(ad.target);
                    ActionRouter.start2(activity, actionInfo);

                    Analytics.track(111);
                }
            });

            // The fetched bitmap is wrapped in an anti-aliased rounded drawable before display.
            // The corner radius is 4dp in portrait and 8dp otherwise.
            ImageFetcher.getInstance().url(ad.imageUrl)
                    .transformers(new ImageFetcher.DrawableTransformer() {
                        @Override
                        public Drawable transform(BitmapDrawable drawable) {
                            Bitmap bitmap = drawable.getBitmap();
                            RoundedBitmapDrawable roundedBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(ResUtils.resources(), bitmap);
                            roundedBitmapDrawable.setCornerRadius(
                                    ResUtils.dpToPx(OperateCenter.getInstance().getConfig().isPortrait() ?
                                            4f : 8f));
                            roundedBitmapDrawable.setAntiAlias(true);
                            roundedBitmapDrawable.setDither(true);
                            return roundedBitmapDrawable;
                        }
                    })  // 设置显示图片圆角
                    .into(networkImageView);
        }

        /**
         * Binds coupons in a fixed order: obtained grid, continue grid, separator, exchange card.
         * At the end, the outer coupon block is shown or hidden by info.isVisible(), which
         * overrides everything set inside it.
         */
        private void bindCouponPage(final AbsActivity activity, View root) {
            SuccessInfo info = manager.getStatusTracker().getInfo();

            // 已到账的标题，如果为空，表示不显示
            final TextView obtainedTitle = root.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_tv_title_obtained"));
            // 两种列表之间的分隔容器
            final LinearLayout all = root.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_ll_progress"));
            // 已到账容器
            final LinearLayout containerObtain
                    = root.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_ll_obtained_title_container"));
            // 再来一单容器
            final LinearLayout containerContinue
                    = root.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_ll_continue_title_container"));
            // Stored before the adapters are created. A later complex page replaces it, so item
            // clicks always act on the most recently bound activity.
            activityRef = new WeakReference<>(activity);

            // 绑定优惠券
            bindObtainedCoupons(root, info, containerObtain, obtainedTitle);
            // Passes the separator rather than containerObtain, so the continue grid's left
            // padding follows the separator's visibility.
            bindContinueCoupons(root, all, containerContinue, info);
            bindCouponsContainer(info, all, containerContinue);
            bindExchangeEntry(activity, root, containerObtain, info, obtainedTitle);

            root.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_ll_parent"))
                    .setVisibility(info.isVisible() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Renders one coupon cell for ItemAdapter. setup looks up the child views once per cell view,
     * and bind refills them for each position. The button's click handler is attached anew on
     * every bind.
     */
    private static class CouponItemHolder extends ItemViewBinder<SuccessInfo.CouponInfo> {
        private TextView iconView;    // 优惠券左侧标示
        private TextView moneyView;
        private TextView minRechargeView;
        private TextView nameView;
        private TextView operationView;    // 优惠券操作按钮
        private TextView periodView;

        private TextView rangeView;

        /**
         * An empty button text hides the button. The obtained flag picks white text on the obtain
         * background; otherwise orange text on the use background.
         */
        private void bindCoupon(final SuccessInfo.CouponInfo info) {
            String text = info.button.text;
            operationView.setText(text);
            operationView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

            // 跳转链接 + 展示样式（领取 / 使用）
            boolean obtain = info.button.obtained;
            operationView.setTextColor(ResUtils.getColor(ResUtils.colorId(obtain ?
                    "m4399_ope_color_ffffff" : "m4399_ope_pay_orange_ffa92d")));
            operationView.setBackgroundResource(ResUtils.drawableId(obtain ?
                    "m4399_ope_ripple_pay_success_coupon_obtain" :
                    "m4399_ope_ripple_pay_success_coupon_use"));
            operationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String where;
                    // Switching on a String throws NullPointerException if the action is null.
                    switch (info.button.action) {
                        case "get_at_gamebox":
                            // 跳转到游戏盒领取
                            AbsActivity activity = activityRef.get();
                            // The referenced activity may already be collected or finished. Then
                            // nothing launches, but the click is still reported as "box".
                            if (ActivityUtils.isAlive(activity))
                                new GameBoxLauncher()
                                        .openCoupon(info.id)
                                        .launchHtmlDialog(activity);
                            where = "box";
                            break;
                        case "get_at_sdk":
                            // On success with code 200, the button is restyled to "use" and the
                            // button data is marked used, so a later rebind shows the new state.
                            // The server message is shown as a toast in every outcome, including
                            // failure.
                            new StatusTracker().obtainCoupon(info.id, new ResultCallback<JsonResponse>() {
                                @Override
                                public void onResult(AlResult<JsonResponse> result) {
                                    if (result.success() && result.code() == 200) {
                                        operationView.setText(ResUtils.getString("m4399_ope_coupon_use"));
                                        operationView.setTextColor(ResUtils.getColor(ResUtils.colorId("m4399_ope_pay_orange_ffa92d")));
                                        operationView.setBackgroundResource(
                                                ResUtils.drawableId("m4399_ope_ripple_pay_success_coupon_use"));
                                        info.button.markUsed();
                                    }
                                    Toaster.show(result.message());
                                }
                            });
                            where = "sdk";
                            break;
                        // Leaves the page as if back had been pressed, but only while the stored
                        // activity is still alive.
                        case "exit":
                            // 点击直接返回
                            AbsActivity abs = activityRef.get();
                            if (ActivityUtils.isAlive(abs))
                                abs.onBackPressed();
                            where = "sdk";
                            break;
                        // Unknown actions do nothing but are still reported under "sdk".
                        default:
                            // Unknown Button
                            where = "sdk";
                            break;
                    }

                    // Every branch assigns where, so each click is reported once. The report
                    // carries the button text read at this moment, not the text a later callback
                    // may set.
                    reportCouponAction(info.id, String.valueOf(operationView.getText()), where);
                }
            });
        }

        /**
         * Type 0 hides the side icon. Type 1 uses the exclusive background, and any other type,
         * such as 2, uses the VIP background. An empty minimum leaves whatever text the reused
         * cell view already holds.
         */
        @Override
        protected void bind(int position, SuccessInfo.CouponInfo data) {
            // 优惠券左侧标记
            int type = data.type;
            iconView.setVisibility(type == 0 ?
                    View.GONE : View.VISIBLE);
            iconView.setText(data.iconText);
            iconView.setBackgroundResource(ResUtils.drawableId(
                    type == 1 ?
                            "m4399_ope_coupon_shape_icon_available_exclusive" :
                            "m4399_ope_coupon_shape_icon_available_vip"));

            // 金额
            moneyView.setText(data.amount);
            // 使用条件
            String min = data.minRecharge;
            if (!TextUtils.isEmpty(min))
                minRechargeView.setText("0".equals(min) ?
                        ResUtils.getString(ResUtils.stringId("m4399_ope_pay_retain_coupon_no_threshold")) :
                        ResUtils.format(ResUtils.getString("m4399_ope_message_pay_success_condition"), min));
            // 优惠券名称
            if (TextUtils.isEmpty(data.title)) {
                // The name uses INVISIBLE, so it keeps its space and the cell layout does not
                // shift. The period and range rows below use GONE and collapse.
                nameView.setVisibility(View.INVISIBLE);
            } else {
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(Html.fromHtml(data.title));
            }
            // 点击按钮
            bindCoupon(data);
            // 有效期
            if (TextUtils.isEmpty(data.period)) {
                periodView.setVisibility(View.GONE);
            } else {
                periodView.setVisibility(View.VISIBLE);
                periodView.setText(ResUtils.format(ResUtils.getString("m4399_ope_message_coupon_period"), data.period));
            }
            // 适用范围
            if (TextUtils.isEmpty(data.range)) {
                rangeView.setVisibility(View.GONE);
            } else {
                rangeView.setVisibility(View.VISIBLE);
                rangeView.setText(ResUtils.format(ResUtils.getString("m4399_ope_message_coupon_range"), data.range));
            }
        }

        /**
         * Called once per new cell view. bind relies on these fields being set before it runs.
         */
        @Override
        protected void setup(View self) {
            iconView = self.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_tv_icon"));
            moneyView = self.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_tv_money"));
            minRechargeView = self.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_tv_min_recharge"));
            nameView = self.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_tv_name"));
            operationView = self.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_tv_operation"));
            periodView = self.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_tv_period"));
            rangeView = self.findViewById(ResUtils.id("m4399_ope_pay_success_coupon_tv_range"));
        }

        public CouponItemHolder() {
        }
    }

    /**
     * 充值异常页面。
     */
    private static abstract class AbnormalStatus extends PayStatusPage {

        /**
         * Both abnormal variants share this one layout and differ only in the title entry and the
         * extra refresh.
         */
        public AbnormalStatus() {
            layoutId = ResUtils.layoutId("m4399_ope_pay_status_abnormal_fragment");
        }

        /**
         * A null order leaves the order section as laid out. An empty pid hides the whole pid row,
         * and the commodity is shown as HTML.
         */
        private void bindOrderInfo(View root) {
            PayOrderInfo order = getOrder();
            if (order == null) {
                return;
            }
            // 订单号
            String pid = order.getPid();
            TextView payPid = root.findViewById(ResUtils.id("m4399_ope_pay_status_order_pid"));
            if (!TextUtils.isEmpty(pid)) {
                payPid.setText(pid);
            } else {
                root.findViewById(ResUtils.id("m4399_ope_pay_pid_container")).setVisibility(View.GONE);
            }

            // 充值商品
            TextView tvCommodity = root.findViewById(ResUtils.id("m4399_ope_pay_order_commodity"));
            tvCommodity.setText(order.getCommodity().toHtml());
        }

        private void bindContactButtons(final AbsActivity activity, final View root) {
            // 联系 QQ
            TextView tvQQ = root.findViewById(ResUtils.id("m4399_ope_pay_status_contact_qq"));
            // The QQ number comes from the customer config. The click copies the text currently
            // shown in the view, not a separate copy of the config value.
            final String qq = manager.getConfig().customerQq;
            tvQQ.setText(qq);
            tvQQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // copy qq
                    StringUtils.copyToClipboard(tvQQ.getText().toString());
                    Toaster.show(ResUtils.getString("m4399_ope_copy_qq_success"));
                }
            });

            // 联系电话
            TextView phone = root.findViewById(ResUtils.id("m4399_ope_pay_status_contact_tel"));
            // The phone text and the dialing both go through ServiceCallHelper. The activity is
            // captured so that dialing can start from it.
            phone.setText(ServiceCallHelper.getServicePhoneText());
            phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceCallHelper.dial(activity);
                }
            });
        }

        @Override
        void showContent(AbsActivity activity, View root, StatusCallback callback) {
            // Order of binding: base content, status text, order info, tips, then contact buttons,
            // all on the same root.
            super.showContent(activity, root, callback);

            // 充值状态
            bindStatus(root);

            bindOrderInfo(root);

            // Tips
            bindTips(root);

            // 联系方式：QQ / 电话
            bindContactButtons(activity, root);
        }

        /**
         * Reads the status when called, not when the page is built, so a call after a refresh
         * shows new tips. Non-empty channel tips always win over status tips. The tips container
         * is hidden only when both are empty.
         */
        protected void bindTips(View root) {
            final PayStatus status = getStatusInfo();
            CharSequence tips = status.tips;
            // 有些渠道会有特定提示
            final String channelTips = manager.getChannel().getTips();
            if (!TextUtils.isEmpty(channelTips)) {
                root.findViewById(ResUtils.id("m4399_ope_pay_status_tips_container")).setVisibility(View.VISIBLE);
                TextView tvTips = root.findViewById(ResUtils.id("m4399_ope_pay_status_tips"));
                tips = StringUtils.format(channelTips);
                tvTips.setText(tips);
            } else if (TextUtils.isEmpty(tips)) {
                // 没有渠道的 Tips，并且也没有 status 的
                root.findViewById(ResUtils.id("m4399_ope_pay_status_tips_container")).setVisibility(View.GONE);
            } else {
                root.findViewById(ResUtils.id("m4399_ope_pay_status_tips_container")).setVisibility(View.VISIBLE);
                TextView tvTips = root.findViewById(ResUtils.id("m4399_ope_pay_status_tips"));
                tvTips.setText(tips);
            }
        }
    }

    private static class FaqAbnormalStatus extends AbnormalStatus {

        @Override
        void showContent(AbsActivity activity, final View root, StatusCallback callback) {
            // After the shared abnormal binding, asks the server for new tips. Only result code 0
            // rebinds them on the same root; other codes keep the tips already shown.
            super.showContent(activity, root, callback);

            // 从服务器请求新的 tips
            new StatusRequests.AbnormalRefreshRequest().execute(new OpeResultListener() {
                @Override
                public void onResult(int code, String message) {
                    if (code != 0) {
                        return;
                    }
                    bindTips(root);
                }
            });
        }

        @Override
        void addEntry(final AbsActivity activity, TitleBar titleBar) {
            // Adds an FAQ entry to the title bar that opens FaqFragment from this activity.
            titleBar.addAction(ResUtils.layoutId("m4399_ope_pay_faq_entry_long"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FaqFragment.open(activity);
                }
            });
        }
    }

    static class HistoryAbnormalStatus extends AbnormalStatus {
        private boolean inquiring;

        /**
         * The inquiring flag blocks a second query while one is running. A broken manager state
         * blocks all queries. A progress dialog is shown until the request answers.
         */
        void queryOrder(Activity activity, final StatusCallback callback) {
            if (inquiring || manager.isStateBroken()) {
                return;
            }
            inquiring = true;

            final ProgressDialog dialog = ProgressDialog.create(
                    activity,
                    ResUtils.getString("m4399_ope_pay_inquiring"));
            new StatusRequests.OrderQueryRequest().execute(new OpeResultListener() {
                @Override
                public void onResult(int code, String message) {
                    // The flag is cleared and the dialog dismissed on every outcome, so a failed
                    // query can be retried.
                    inquiring = false;

                    dialog.dismiss();
                    // Still code 2 means the order is unchanged, so the page stays. Any other code
                    // makes the owner rebuild the page through createStatus.
                    if (manager.getPayStatus().code != 2) {
                        callback.onStatusChanged();
                    }
                }
            });
        }

        @Override
        void addEntry(final AbsActivity activity, TitleBar titleBar) {
            // The history entry adds a HistoryFragment to this activity, passing true as
            // addFragment's second argument.
            titleBar.addAction(ResUtils.layoutId("m4399_ope_pay_hitory_entry"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.addFragment(new HistoryFragment(), true);
                        }
                    });
        }
    }

}
