/*
 * Base for payments handed off to another app through a URL. checkInput rejects the order with
 * code 3 when ActivityUtils reports that the app is not installed. launchWechat opens the URL in
 * that app's package and reports processing, code 2, through the callback; if the start throws, it
 * reports code 3 and sends an error report. Subclasses build the URL and call launchWechat.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;

public abstract class WechatPayBase extends BasePay {

    protected final static String WECHAT_SCHEME = "weixin://";

    @Override
    protected AlResult<Void> checkInput(PayOrderInfo order) {
        return ActivityUtils.isWechatInstalled()
                ? AlResult.OK
                : new AlResult<Void>(3, false,
                        ResUtils.stringId("m4399_ope_pay_impl_wechat_not_installed"));
    }

    /**
     * Final so every subclass starts the app and reports status in the same way.
     */
    protected final void launchWechat(FragmentActivity activity, String url,
            final ResultCallback<PayStatus> callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // Pinning the package lets only that app resolve the URL; if it cannot, startActivity
            // throws and the catch reports a failure.
            intent.setPackage("com.tencent.mm");
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);

            AppContext.TransitionAnim anim = AppContext.transitionAnim();
            activity.overridePendingTransition(anim.enterAnim, anim.exitAnim);
            // Reported right after the app starts; the final payment status is not known at this
            // point.
            showProcessing(callback);
        } catch (Exception e) {
            // Reuses code 3, as checkInput does, but with a message saying the app could not be
            // launched.
            callback.onResult(toStatus(new AlResult<Void>(3, false,
                    ResUtils.stringId("m4399_ope_pay_impl_wechat_not_launched"))));
            reportError(e, intent, "pay.third.wechat.launch_app");
        }
    }

    /**
     * Records result code 2 before notifying, so the stored code matches the processing status the
     * callback receives.
     */
    protected void showProcessing(ResultCallback<PayStatus> callback) {
        setResultCode(2);
        callback.onResult(toStatus(
                new AlResult<Void>(
                        2, true,
                        ResUtils.stringId("m4399_ope_pay_status_processing_details"))));
    }
}
