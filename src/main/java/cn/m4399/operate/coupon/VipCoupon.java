/*
 * Fetches the VIP coupon offer for the current user and, when the server returns one, shows it as
 * a paged dialog whose buttons, title and close icon are configured by the response. The request
 * sends back a "connects" value that the parser saved from an earlier response under a per-user
 * key, so each response can update what the next request carries. When the request fails, or once
 * the dialog is dismissed, CouponChain.next() is called so the following step in the coupon
 * sequence can run. Button actions update a JSON string of tracking fields and record an analytics
 * event for each action.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;

import cn.m4399.operate.Analytics;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 会员礼包弹窗
 */
public class VipCoupon {
    /**
     * 会员礼包 URL
     */
    private static final String VIP_COUPON_URL = "https://m.gameapi.example/openapiv2/gbcoupon-vipNew.html";

    /**
     * Builds the preference key per user id, so one user's saved "connects" value is never sent
     * for another user on the same device.
     */
    private static String cacheKey() {
        return "key_vip_coupon_connects_" + ActivityTracker.getInstance().getUser().uid;
    }

    /**
     * 显示会员礼包弹窗
     */
    public static void show2() {
        final Map<String, String> params = new HashMap<>();
        params.put("state", ActivityTracker.getInstance().getUser().state);
        params.put("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("device", ActivityTracker.getInstance().deviceId());
        // Sends back the "connects" value that VipCouponData.isSuccess stored under the same key
        // from the previous response.
        params.put("connects", Preferences.getString(cacheKey(), ""));
        NetworkRequest.post().url(VIP_COUPON_URL)
                .addBodyParams(params)
                .execute(VipCouponData.class, new ResultCallback<VipCouponData>() {
                    @Override
                    public void onResult(AlResult<VipCouponData> res) {
                        // The dialog is attached to whatever activity ActivityTracker reports at
                        // callback time. On failure no dialog appears and the chain moves straight
                        // on.
                        if (res.success()) {
                            VipCouponDialog dialog = new VipCouponDialog(ActivityTracker.getInstance().getActivity(), res.data());
                            dialog.show();
                        } else {
                            cn.m4399.operate.coupon.CouponChain.next();
                        }

                    }
                });
    }

    /**
     * Holds the parsed coupon response. Any field whose key is absent stays null, and initData
     * relies on those nulls to decide which buttons to show.
     */
    private static class VipCouponData implements ResponseParser {
        JSONArray coupons;
        JSONObject config;
        String title;

        JSONObject cancelButton;
        String cancelName;
        String cancelFunc;
        String cancelUrl;

        JSONObject okButton;
        String okName;
        String okFunc;
        String okUrl;

        JSONObject closeButton;

        @Override
        public boolean isSuccess(int code, JSONObject ret) {
            // The "connects" object is saved before the success check runs, so it is kept even
            // when the response is rejected.
            JSONObject connects = ret.optJSONObject("connects");
            if (connects != null) {
                Preferences.putString2(cacheKey(), String.valueOf(connects));
            }

            // Success is judged from the "code" field inside the body rather than the code
            // argument, and it also requires a non-null "result".
            return ret.optInt("code") == 200 && !ret.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            // When "config" is missing, the title and every button field stay null, so the dialog
            // later shows no button row and hides the close icon.
            coupons = json.optJSONArray("coupons");
            config = json.optJSONObject("config");

            if (null != config) {
                title = config.optString("title");
                cancelButton = config.optJSONObject("btn_cancel");
                // optString yields an empty string rather than null for a missing key, so a button
                // object without "func" or "url" gives empty values here.
                if (null != cancelButton) {
                    cancelName = cancelButton.optString("name");
                    cancelFunc = cancelButton.optString("func");
                    cancelUrl = cancelButton.optString("url");
                }

                okButton = config.optJSONObject("btn_ok");
                if (null != okButton) {
                    okName = okButton.optString("name");
                    okFunc = okButton.optString("func");
                    okUrl = okButton.optString("url");
                }

                // Only whether "btn_x" exists matters; its contents are never read.
                closeButton = config.optJSONObject("btn_x");
            }
        }
    }


    /**
     * VIP 可领取礼包的弹窗。
     */
    private static class VipCouponDialog extends AbsDialog {
        /**
         * Because this field is static, constructing a new dialog replaces the data that every
         * existing instance reads.
         */
        private static VipCouponData couponData;

        /**
         * Index of the coupon page on screen, updated by the pager listener. It starts at 0, which
         * matches the first page, so actions work before any swipe.
         */
        private int currentIndex;

        // 打点需要的参数
        private String couponParams;

        private VipCouponDialog(Activity ctx, VipCouponData data) {
            super(ctx, new DialogBuilder()
                    .layout(ResUtils.layoutId("m4399_ope_vip_coupon_new_dialog"))
                    .width(ResUtils.dimenId("m4399_operate_vip_new_dialog_width"))
                    .theme(ResUtils.style("m4399.Operate.Theme.Dialog.Content.Translucent")));

            couponData = data;
            // Sets the owner so handleAction can launch the game-box pages from
            // getOwnerActivity().
            setOwnerActivity(ctx);
        }

        /**
         * Dispatches on the server-supplied func string. Any action not listed below does nothing.
         */
        private void handleAction(String action, String url) {
            switch (action) {
                // Adds the current coupon's id and goto=box to the tracking JSON, opens that
                // coupon in the game box, then records event 36. The dialog itself stays open.
                case "jump-to-post-coupon":
                    try {
                        // couponParams is re-parsed and written back on every action, so coupon_id
                        // and goto hold the values from the latest click. If parsing fails, the
                        // previous string is kept unchanged.
                        JSONObject temp = new JSONObject(couponParams);
                        temp.put("coupon_id", couponData.coupons.optJSONObject(currentIndex).optString("id"));
                        temp.put("goto", "box");
                        couponParams = String.valueOf(temp);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new GameBoxLauncher().openCoupon(couponData.coupons.optJSONObject(currentIndex).optString("id"))
                            .launchHtmlDialog(getOwnerActivity());
                    Analytics.record(36, couponParams);
                    return;
                // Marks goto=sdk, shows the success toast and dismisses, which also advances the
                // coupon chain, before recording event 39.
                case "close_get":
                    try {
                        JSONObject jsonObject = new JSONObject(couponParams);
                        jsonObject.put("coupon_id", couponData.coupons.optJSONObject(currentIndex).optString("id"));
                        jsonObject.put("goto", "sdk");
                        couponParams = String.valueOf(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Toaster.show(ResUtils.stringId("m4399_ope_account_coupon_dialog_get_success"));
                    dismiss();
                    Analytics.record(39, couponParams);
                    return;
                case "jump-to-game-box-activies":
                    // The event id is the last path segment with ".html" removed; for example
                    // ".../act/123.html" gives 123. A segment that is not a whole number makes
                    // parseInt throw.
                    int eventId = Integer.parseInt(Uri.parse(url).getLastPathSegment().replace(".html", ""));
                    new GameBoxLauncher().openActivityDetail(eventId, url)
                            .launchHtmlDialog(getOwnerActivity());
                    Analytics.record(37, couponParams);
                    return;
                // Plain close: dismisses, which advances the chain, and records event 38.
                case "close":
                    dismiss();
                    Analytics.record(38, couponParams);
            }
        }

        @Override
        public void dismiss() {
            // Every dismissal advances the chain, whether it comes from an action, the X icon or
            // the base class. The dialog is closed first so the next step starts with it already
            // gone.
            super.dismiss();
            cn.m4399.operate.coupon.CouponChain.next();
        }

        @Override
        protected void initView() {
        }

        @Override
        protected void initData() {
            ((MaxHeightScrollView) findViewById(ResUtils.id("m4399_ope_id_dialog_max_scroll")))
                    .setMaxHeightIntValue(ResUtils.dimension(ResUtils.dimenId("m4399_operate_dialog_max_height")));

            ViewPager viewPager = (ViewPager) findViewById(ResUtils.id("m4399_ope_vip_coupon_new_viewPager"));
            UnderlinePageIndicator indicator = (UnderlinePageIndicator) findViewById(ResUtils.id("m4399_ope_vip_coupon_line_indicator"));

            VipCouponPagerAdapter adapter = new VipCouponPagerAdapter();

            // Each coupon becomes one pager page, in response order.
            final int size = couponData.coupons.length();
            for (int i = 0; i < size; i++) {
                adapter.addItem(new VipCouponPagerAdapter.PageItem(couponData.coupons.optJSONObject(i)));
            }
            viewPager.setAdapter(adapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    currentIndex = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // Setting the offscreen limit to the page count keeps every coupon page built, so
            // swiping does not recreate pages.
            viewPager.setOffscreenPageLimit(size);
            // With zero or one coupon there is nothing to page between, so the indicator is hidden
            // instead of being bound to the pager.
            if (size <= 1) {
                indicator.setVisibility(View.GONE);
            } else {
                indicator.setViewPager(viewPager);
            }

            // 标题
            setText(ResUtils.id("m4399_ope_id_tv_coupon_dialog_title"), Html.fromHtml(couponData.title == null ? "" : couponData.title));

            // The single "get" button and the "box" button in the two-button row both run the ok
            // action. Only the cancel button runs the cancel action.
            setClickListener(ResUtils.id("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(couponData.okFunc, couponData.okUrl);
                }
            });

            setClickListener(ResUtils.id("m4399_ope_id_btn_coupon_cancel"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(couponData.cancelFunc, couponData.cancelUrl);
                }
            });
            setClickListener(ResUtils.id("m4399_ope_id_btn_coupon_box"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(couponData.okFunc, couponData.okUrl);
                }
            });
            // 右上角 x 按钮只是关闭弹窗
            setClickListener(ResUtils.id("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Both buttons present: show the two-button row labelled cancel/ok. Only ok present:
            // show the single get button. Only cancel present: neither is made visible here.
            if (couponData.cancelButton != null && couponData.okButton != null) {
                setViewVisible(ResUtils.id("m4399_ope_id_rl_coupon_btn_parent"), true);
                setText(ResUtils.id("m4399_ope_id_btn_coupon_cancel"), couponData.cancelName);
                setText(ResUtils.id("m4399_ope_id_btn_coupon_box"), couponData.okName);
            } else if (couponData.okButton != null) {
                setViewVisible(ResUtils.id("m4399_ope_id_btn_coupon_get"), true);
                setText(ResUtils.id("m4399_ope_id_btn_coupon_get"), couponData.okName);
            }

            // The X icon is hidden unless the response included a btn_x object.
            if (couponData.closeButton == null) {
                setViewVisible(ResUtils.id("m4399_ope_id_iv_coupon_close"), false);
            }

            // 打点参数
            try {
                // Builds the base tracking JSON, for example {"vip_month":1,"uid":"<uid>"}, which
                // handleAction extends with coupon_id and goto.
                JSONStringer js = new JSONStringer();
                js = js.object();
                js.key("vip_month").value(1);
                js.key("uid").value(ActivityTracker.getInstance().getUser().uid);
                js.endObject();
                couponParams = js.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
