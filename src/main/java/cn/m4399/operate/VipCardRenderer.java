/*
 * Fills the pay page's VIP widgets. renderVip reads the current VIP state from the recharge status
 * tracker. It hides the card when there is no level name; otherwise it saves level and score on
 * the current user as a JSON string and draws the card through renderVipCard. renderLevelTip
 * projects an upgrade hint from a level rule and the current order's payable amount, and
 * renderCoupon fills one coupon row. All views are found by resource name through ResUtils, and
 * taps on the VIP areas only send analytics events.
 */
package cn.m4399.operate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.status.StatusTracker;
import cn.m4399.operate.support.ResUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class VipCardRenderer {

    private void saveVipInfo(StatusTracker.VipInfo vipInfo) {
        try {
            // The level comes from the latest order record rather than from vipInfo, while the
            // score comes from vipInfo. Both go into one JSON object with keys level and score. A
            // JSONException is rethrown unchecked.
            ActivityTracker.getInstance().getUser().vipInfo = new JSONStringer()
                    .object()
                    .key("level")
                    .value(RechargeManager.getInstance().getOrderRecords().getLatest().level)
                    .key("score")
                    .value(vipInfo.score)
                    .endObject()
                    .toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void renderVip(ViewGroup vVipCard) {
        final StatusTracker.VipInfo vip = RechargeManager.getInstance().getStatusTracker().getState().vip;
        // A missing VIP object or an empty level name hides the card area and returns before
        // saving, so the user's vipInfo keeps its previous value.
        if (vip == null || TextUtils.isEmpty(vip.levelName)) {
            vVipCard.findViewById(ResUtils.id("m4399_ope_pay_vip_rl")).setVisibility(View.GONE);
            return;
        }
        saveVipInfo(vip);

        TextView levelNameText = vVipCard.findViewById(ResUtils.id("m4399_ope_pay_vip_level"));
        // Upgrade state 2 shows the upgrade icon and enlarges and bolds the level name. Any other
        // state keeps the layout defaults.
        if (vip.upgradeState == 2) {
            vVipCard.findViewById(ResUtils.id("m4399_ope_pay_vip_upgrade_icon_iv")).setVisibility(View.VISIBLE);
            levelNameText.setTextSize(15.0F);
            levelNameText.setTypeface(Typeface.DEFAULT_BOLD);
        }

        // true selects the latest-tip mode: tip text, a tap event, and the wide background unless
        // the config is portrait.
        renderVipCard(vVipCard, vip, true);
    }

    public void renderLevelTip(ViewGroup parentView, final VipSettings.LevelRule rule) {
        if (rule == null || !rule.enabled) return;

        String upgradeTip = null;
        String levelValue = rule.rawLevel;
        // rawLevel may be the literal text "null" as well as empty, and both give no tip. Any
        // other value must parse as an integer, or parseInt throws.
        if (TextUtils.isEmpty(levelValue) || levelValue.equals("null")) {
            upgradeTip = null;
        } else {
            int userLevel = Integer.parseInt(levelValue);
            // Level 0 uses the start text, and a level equal to the table's entry count uses the
            // max text. Anything in between computes a projected score.
            if (userLevel == 0) {
                upgradeTip = rule.startText;
            } else if (userLevel == rule.levelTable.length()) {
                upgradeTip = rule.maxText;
            } else {
                int amount = RechargeManager.getInstance().getOrder().getPayableAmount();
                // The projected score is base plus payable amount times multiplier, e.g. base 100,
                // amount 30 and multiplier 10 give 400.
                int score = rule.scoreBase + amount * rule.scoreMultiplier;

                // Levels are looked up by their number as a string key. The loop walks upward from
                // the next level while the projected score meets each level's score, overwriting
                // the tip each time, so it ends on the highest level reached. Example: at level 2
                // with score 400, where level 3 needs 300 and level 4 needs 500, the tip comes
                // from level 3. If even the next level is missed or absent, the tip stays null.
                for (int level = userLevel + 1; level <= rule.levelTable.length(); level++) {
                    final JSONObject levelData = rule.levelTable.optJSONObject(String.valueOf(level));
                    if (levelData != null && score >= levelData.optInt("score")) {
                        // Two or more score keys feed two values from the level entry into
                        // scoreFormat, otherwise one. The format's placeholders must match that
                        // count.
                        if (rule.scoreKeys.length() > 1) {
                            upgradeTip = String.format(rule.scoreFormat,
                                    levelData.optInt(rule.scoreKeys.optString(0)),
                                    levelData.optInt(rule.scoreKeys.optString(1)));
                        } else {
                            upgradeTip = String.format(rule.scoreFormat,
                                    levelData.optInt(rule.scoreKeys.optString(0)));
                        }
                    } else break;
                }
            }
        }
        final LinearLayout vContainer = parentView.findViewById(ResUtils.id("m4399_ope_pay_vip_container_ll"));
        // The container shows only when a tip was produced. A null tip hides it and returns before
        // any text is set; past this point, one device brand matched by Build.BRAND gets a
        // trailing space after the title.
        vContainer.setVisibility(upgradeTip != null ? View.VISIBLE : View.GONE);
        if (upgradeTip == null) return;

        ((TextView) parentView.findViewById(ResUtils.id("m4399_ope_pay_vip_level")))
                .setText("vivo".equals(Build.BRAND) ? String.format("%s ", rule.levelTitle) : rule.levelTitle);
        ((TextView) parentView.findViewById(ResUtils.id("m4399_ope_pay_vip_desc"))).setText(upgradeTip);

        vContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps only send an analytics event: 141 when the rule is highlighted, 140
                // otherwise.
                Analytics.track(rule.highlighted ? 141 : 140);
            }
        });
    }

    public void renderCoupon(ViewGroup parentView, final Coupon coupon) {
        if (coupon == null) return;

        TextView couponIcon = parentView.findViewById(ResUtils.id("m4399_ope_pay_retain_coupon_tv_icon"));
        TextView couponMoney = parentView.findViewById(ResUtils.id("m4399_ope_pay_retain_coupon_tv_money"));
        TextView couponCondition = parentView.findViewById(ResUtils.id("m4399_ope_pay_retain_coupon_tv_min_recharge"));
        TextView couponName = parentView.findViewById(ResUtils.id("m4399_ope_pay_retain_coupon_tv_name"));
        TextView couponLimitTime = parentView.findViewById(ResUtils.id("m4399_ope_pay_retain_coupon_tv_period"));
        // 初始化内容

        final int couponType = coupon.type;
        // Type 0 hides the icon. Type 1 picks the exclusive background, and any other type picks
        // the vip background.
        couponIcon.setVisibility(couponType == 0 ? View.GONE : View.VISIBLE);
        couponIcon.setText(coupon.iconText);

        int id = ResUtils.drawableId(couponType == 1
                ? "m4399_ope_coupon_shape_icon_available_exclusive"
                : "m4399_ope_coupon_shape_icon_available_vip");
        couponIcon.setBackgroundResource(id);
        couponMoney.setText(String.valueOf(coupon.amount));
        String msg1;
        // A zero minimum recharge shows the no-threshold text. Otherwise the minimum is formatted
        // into the condition string, e.g. 50 fills its placeholder.
        if (coupon.minRecharge == 0) {
            msg1 = ResUtils.getString(ResUtils.stringId("m4399_ope_pay_retain_coupon_no_threshold"));
        } else {
            msg1 = ResUtils.format(ResUtils
                            .stringId("m4399_ope_message_pay_success_condition"),
                    coupon.minRecharge);
        }

        couponCondition.setText(msg1);
        // The name is parsed as HTML, so markup in it is rendered rather than shown literally.
        couponName.setText(Html.fromHtml(coupon.name));
        couponLimitTime.setText(ResUtils.format(ResUtils.stringId("m4399_ope_message_coupon_period"),
                coupon.period));
    }

    /**
     * With showLatestTip true, it shows the current tip and sends a tap event. With false, it
     * shows altTip with smaller text, tighter dp margins and padding, and always the portrait
     * background.
     */
    void renderVipCard(ViewGroup parentView,
                       final StatusTracker.VipInfo vip,
                       boolean showLatestTip) {
        TextView vipLevelText = parentView.findViewById(ResUtils.id("m4399_ope_pay_vip_level"));
        vipLevelText.setText(String.format("%s ", vip.levelName));

        TextView vipTipText = parentView.findViewById(ResUtils.id("m4399_ope_pay_vip_level_integral"));
        TextView scoreText = parentView.findViewById(ResUtils.id("m4399_ope_pay_vip_level_integral_score"));
        scoreText.setText(String.valueOf(vip.score));
        TextView needScoreText = parentView.findViewById(ResUtils.id("m4399_ope_pay_vip_level_integral_need_score"));
        needScoreText.setText(ResUtils.format(
                ResUtils.stringId("m4399_ope_pay_vip_info_score_prop"), vip.needScore));

        if (showLatestTip) {
            vipTipText.setText(vip.tip);
            parentView.findViewById(ResUtils.id("m4399_ope_pay_vip_rl")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tap event is 143 when upgrade state is 2, else 142.
                    Analytics.track(vip.upgradeState == 2 ? 143 : 142);
                }
            });
        } else {
            vipTipText.setText(vip.altTip);
            vipLevelText.setTextSize(24.0F);
            vipTipText.setTextSize(10.0F);
            scoreText.setTextSize(10.0F);
            needScoreText.setTextSize(10.0F);
            LinearLayout infoContainer = parentView.findViewById(ResUtils.id("m4399_ope_pay_vip_card_integral_ll"));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) infoContainer.getLayoutParams();
            lp.topMargin = ResUtils.dpToPx(10.0F);
            lp.bottomMargin = ResUtils.dpToPx(6.0F);
            infoContainer.setLayoutParams(lp);
            LinearLayout vipInnerContainer = parentView.findViewById(ResUtils.id("m4399_ope_pay_vip_container_inner"));
            vipInnerContainer.setPadding(vipInnerContainer.getPaddingLeft(), ResUtils.dpToPx(6.0F),
                    vipInnerContainer.getPaddingRight(), ResUtils.dpToPx(10.0F));
        }

        // 进度条
        ProgressBar progressBar = parentView.findViewById(ResUtils.id("m4399_ope_upd_progress"));
        // Progress is score over needScore as a percent, e.g. 30 of 120 gives 25. Multiplying by
        // 1.0 makes the division floating-point so it does not truncate to 0. A needScore of 0
        // makes the quotient infinite or NaN, and the int cast then yields Integer.MAX_VALUE or 0.
        progressBar.setProgress((int) ((vip.score * 1.0 / vip.needScore) * 100));

        // 卡片
        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        // The portrait background is used whenever the alternate mode is requested or the config
        // is portrait. Only latest-tip mode in landscape gets the wide background.
        Bitmap bitmap = BitmapFactory.decodeResource(ResUtils.resources(),
                ResUtils.drawableId(
                        !showLatestTip || isPortrait
                                ? "m4399_ope_pay_vip_card_bg_port"
                                : "m4399_ope_pay_vip_card_bg"));
        // 圆角弧度
        final RoundedBitmapDrawable drawable =
                RoundedBitmapDrawableFactory.create(ResUtils.resources(), bitmap);
        // The corner radius is 8 dp converted to pixels and applied to the drawable, not the view.
        drawable.setCornerRadius(ResUtils.dpToPx(8.0F));
        ((ImageView) parentView.findViewById(ResUtils.id("m4399_ope_pay_vip_iv_card"))).setBackground(drawable);
    }

}
