/*
 * Anti-addiction prompt dialog built from an InterceptEntity: it shows the entity's content, tips
 * and an optional detail row, with two buttons whose listeners the caller supplies. Links inside
 * the content come back to this dialog as a ResultCallback and are dispatched by JumpUrlHandler.
 * The detail row opens its target either through the game box launcher or in a full-screen page.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.antiaddiction.anti.BBSFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.JumpUrlHandler;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * <p/>
 * Generate anti-addiction prompt UI, and handle related events of UI lifecycle.
 * <p/>
 */
class InterceptDialog extends ActionDialog implements ResultCallback<String> {
    private final InterceptEntity entity;

    InterceptDialog(Activity activity, InterceptEntity entity,
                    DialogInterface.OnClickListener leftClickListener,
                    DialogInterface.OnClickListener rightClickListener) {
        // Non-empty tips select the big dialog width; the positive button gets the left listener
        // and the negative button the right one.
        super(activity, new AbsDialog.DialogBuilder()
                .layout(ResUtils.layoutId("m4399_ope_pay_index_intercept_dialog"))
                /// Choose bigger width when there are too much content.
                /// DIMEN: The width is determined by informative and actionable contents
                .width(ResUtils.dimenId(TextUtils.isEmpty(entity.tips)
                        ? "m4399_dialog_width_normal" : "m4399_ope_dialog_width_big"))
                .setPositiveButton(entity.positiveAction.text, leftClickListener)
                .setNegativeButton(entity.negativeAction.text, rightClickListener));

        // The owner activity is set so the click handlers can fetch it later with
        // getOwnerActivity.
        setOwnerActivity(activity);
        this.entity = entity;
    }

    @Override
    protected void initView() {
        AlignTextView vContent = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_content"));
        TextView vTips = (TextView) findViewById(ResUtils.id("m4399_ope_id_tv_tips"));
        LinearLayout vDetail = (LinearLayout) findViewById(ResUtils.id("m4399_ope_id_ll_detail"));
        TextView vToBBS = (TextView) findViewById(ResUtils.id("m4399_ope_id_tv_detail"));

        vContent.setContent(entity.content, ResUtils.colorId("m4399_ope_color_333333"), 4F, 14);
        vTips.setText(entity.tips);
        // An empty detail title hides the whole detail row, so it cannot be clicked.
        vDetail.setVisibility(TextUtils.isEmpty(entity.detail.title) ? View.GONE : View.VISIBLE);
        vToBBS.setText(entity.detail.title);

        // Listen to labels' clicking
        vContent.setOnALabelClick(this);
        vDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTarget(getOwnerActivity(), entity.detail);
            }
        });
    }

    private void openTarget(Activity activity, RouterData to) {
        // A dead activity or a null target only logs a warning and opens nothing.
        if (!ActivityUtils.isAlive(activity)) {
            Logger.warn("WARNING:  error for activity is null");
            return;
        } else if (to == null) {
            Logger.warn("WARNING:  error for entity is null");
            return;
        }

        // The launcher route needs the router action to resolve in the checked package and a
        // non-zero id, and it uses the target's link. Otherwise the full-screen page loads the
        // target's url with BBSFragment in mode 1.
        if (ActivityUtils.isActionAvailable("com.m4399.gamecenter.action.ROUTER",
                "com.m4399.gamecenter") && to.id != 0) {
            new GameBoxLauncher().openWebView(to.id, to.title, to.link)
                    .launchHtmlDialog(activity);
        } else {
            HtmlFullScreenFragment54.builder()
                    .fragment(BBSFragment.class)
                    .title(to.title)
                    .mode(1)
                    .url(to.url)
                    .start(activity, OperateActivity.class);
        }
    }

    @Override
    public void onResult(AlResult<String> result) {
        // The label's data string is the URL handed to JumpUrlHandler, together with the owner
        // activity and this dialog.
        JumpUrlHandler.dispatchUrl(getOwnerActivity(), this, result.data());
    }
}
