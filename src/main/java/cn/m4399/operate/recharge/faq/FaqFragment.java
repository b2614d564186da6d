/*
 * Opens an HTML page of common recharge questions inside OperateActivity; the page's address is
 * read from the recharge config each time open is called, and its title comes from a string
 * resource.
 */
package cn.m4399.operate.recharge.faq;

import android.app.Activity;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * The pay config's page of common questions about recharging.
 */
public class FaqFragment extends HtmlFragment {
    public static void open(Activity activity) {
        HtmlFragment.builder()
                .fragment(FaqFragment.class)
                .title(ResUtils.stringId("m4399_ope_pay_faq_title"))
                .url(RechargeManager.getInstance().getConfig().commonProblemUrl)
                .start(activity, OperateActivity.class);
    }
}
