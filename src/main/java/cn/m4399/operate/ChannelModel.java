/*
 * Base for a payment channel: subclasses fill in the layout, inflator, confirm text and confirm
 * action. setChannelId binds the channel's config from RechargeManager, and getPayImpl builds its
 * payment implementation.
 */
package cn.m4399.operate;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

public abstract class ChannelModel {
    protected String channelId;
    protected PayChannelConfig config;
    protected int layoutId;
    protected ChannelInflator inflator;
    protected int confirmText;
    protected PayAction confirmAction;
    private BasePay payImpl;

    public PayAction getConfirmAction() {
        return confirmAction;
    }

    public void setChannelId(String id) {
        this.channelId = id;
        // The config is looked up again on every call, so it matches the latest id.
        config = RechargeManager.getInstance().getConfig().getChannel(this.channelId);
    }

    public int getConfirmText() {
        return confirmText;
    }

    public ChannelInflator getInflator() {
        return inflator;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public BasePay getPayImpl() {
        // Created lazily from channelId on first call and reused afterwards, so setChannelId must
        // run first. A later id change does not replace it.
        if (payImpl == null) {
            payImpl = BasePay.create(this.channelId);
        }

        return payImpl;
    }

    @Override
    public String toString() {
        // Reads the class names of inflator and confirmAction, so both must be set before this is
        // called.
        return "ChannelModel{" +
                "id='" + channelId + '\'' +
                ", layoutId=" + layoutId +
                ", inflator=" + inflator.getClass().getName() +
                ", confirmText=" + confirmText +
                ", confirmAction=" + confirmAction.getClass().getName() +
                ", payImpl=" + payImpl +
                '}';
    }

    public interface PayAction {
        void perform(AbsActivity activity, PayOrderInfo order, ResultCallback<PayStatus> callback);
    }
}
