/*
 * Binds the shared parts of a pay status page: the title bar, the status icon and subject, the
 * details text and the confirm button. Every getter reads RechargeManager at call time, so the
 * page shows the current status and order, not a copy taken when it was built. showContent binds
 * only the title bar and the confirm button; bindStatus is a separate step that also fills in the
 * details.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.PayOrderInfo;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.TitleBar;

/**
 * Base for pay status pages. Subclasses set layoutId in their constructor and read status and
 * order live from RechargeManager.
 */
abstract class PayStatusPage {
    /**
     * StatusFragment returns this value from getLayoutId to inflate the page.
     */
    int layoutId;

    protected final PayOrderInfo getOrder() {
        return RechargeManager
                .getInstance()
                .getOrder();
    }

    protected final void bindDetails(View root) {
        // 提示信息
        TextView details = root.findViewById(ResUtils.id("m4399_ope_pay_status_details"));
        final RechargeManager manager = RechargeManager
                .getInstance();
        final String channelName = manager
                .getChannel()
                .getName();
        // For example, code 1 with a channel name set shows the channel name, while code 41, or
        // any failure code above 2, shows status.message.
        final PayStatus status = getStatusInfo();
        // For codes up to 2, a non-empty channel name replaces the status message.
        details.setText(status.code <= 2 &&
                !TextUtils.isEmpty(channelName) ?
                StringUtils.format(channelName) : status.message);
    }

    protected void bindConfirm(final AbsActivity activity, View root) {
        // 确认按钮
        TextView tvConfirm = root.findViewById(ResUtils.id("m4399_ope_pay_view_confirm_text"));
        // A layout without a confirm text view skips the button entirely.
        if (tvConfirm != null) {
            // 成功状态显示“返回游戏”，其余显示“重试”
            boolean returnGame = getStatusInfo().code == 0 ||
                    getStatusInfo().code == 41;
            // Either label runs the same back press; only the text differs.
            tvConfirm.setText(ResUtils.getString(returnGame ?
                    "m4399_ope_pay_return_game" : "m4399_ope_pay_retry"));
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
        }
    }

    /**
     * Binds the title bar first and then the confirm button; the status and details are not bound
     * here.
     */
    void showContent(AbsActivity activity, View root, StatusCallback callback) {
        // 标题
        bindTitleBar(activity, root);

        // 确认按钮
        bindConfirm(activity, root);
    }

    abstract void addEntry(AbsActivity activity, TitleBar titleBar);

    protected final PayStatus getStatusInfo() {
        return RechargeManager.getInstance().getPayStatus();
    }

    protected final void bindStatus(View root) {
        final PayStatus status = getStatusInfo();
        // Icon and status
        ((ImageView) root.findViewById(ResUtils.id("m4399_ope_pay_status_ic")))
                .setImageResource(status.icon);
        TextView subject = root.findViewById(ResUtils.id("m4399_ope_pay_status_subject"));
        // status.color holds a colour resource id, so it is resolved to a colour value before use.
        subject.setTextColor(ResUtils.getColor(status.color));
        subject.setText(status.title);

        bindDetails(root);
    }

    protected final void bindTitleBar(final AbsActivity activity, View root) {
        // addEntry gets the title bar after its title and back action are set, so a subclass only
        // adds its own action.
        addEntry(activity, new TitleBar(root)
                .setTitle(ResUtils.getString("m4399_ope_pay_status"))
                .setBackAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onBackPressed();
                    }
                }));
    }
}
