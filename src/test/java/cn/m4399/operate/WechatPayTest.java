/*
 * Pays a 10-unit order twice through the recharge page, each time choosing the channel and
 * confirming. The first time the pay app package (com.tencent.mm) is absent, so the result is
 * refused and the page says so. After the package is installed and the launch watchdog passed, the
 * second order loads its H5 page in the shadowed web view. The test plays that page's script by
 * handing the pay URL to the web view client, which must start the pay app with that URL.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import cn.m4399.operate.recharge.RechargeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.RechargeTestBase;
import testsupport.ShadowLoadingWebView;

/**
 * Paying by WeChat: without WeChat the payment is refused; with it the order's H5 page hands over
 * to WeChat, and the recharge ends as being paid (2) until its status is known.
 */
@Config(shadows = ShadowLoadingWebView.class)
public class WechatPayTest extends RechargeTestBase {
    /**
     * Opens a pay page for amount 10 under the given mark, selects the channel by its label and
     * confirms, then returns the page so the caller can read its texts and started intents.
     */
    private RechargeActivity payByWechat(String mark) throws Exception {
        RechargeActivity page = openPayPage(10, mark);
        selectChannel(page, "微信支付");
        view(page, "m4399_ope_pay_confirm").performClick();
        return page;
    }

    @Test
    public void wechatTakesOverThePayment() throws Exception {
        login("alice");
        RechargeActivity page = payByWechat("wx-1");
        assertEquals("false 3", awaitResult());
        await(() -> texts(page).contains("未安装微信"));

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Installed in the application's package manager, which the second payment then sees.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        passLaunchWatchdog();
        RechargeActivity next = payByWechat("wx-2");
        await(() -> ShadowLoadingWebView.last != null
                && shadowOf(ShadowLoadingWebView.last).getLastLoadedUrl().contains("/wechat-h5.html"));
        WebView h5 = ShadowLoadingWebView.last;
        // What the H5 page's script does: open WeChat's pay url.
        String order = Uri.parse(shadowOf(h5).getLastLoadedUrl()).getQueryParameter("order");
        shadowOf(h5).getWebViewClient().shouldOverrideUrlLoading(h5, "weixin://wap/pay?prepayid=" + order);
        assertEquals("false 2", awaitResult());
        // Started from the second page, with its package set to the pay app and the same pay URL
        // as data.
        Intent started = shadowOf(next).getNextStartedActivity();
        assertEquals("com.tencent.mm", started.getPackage());
        assertEquals("weixin://wap/pay?prepayid=" + order, started.getDataString());
        await(() -> texts(next).contains("充值处理中"));
    }
}
