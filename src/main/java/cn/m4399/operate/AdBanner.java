/*
 * Fills the success page's banner with the text from the current recharge's status info, and hides
 * the banner when that text is empty.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.StringUtils;

/**
 * The banner line of the success page: the text the order's success info carries, if any.
 */
public class AdBanner {
    public void bind(ViewGroup root) {
        TextView banner = root.findViewById(ResUtils.id("m4399_ope_pay_ad_banner"));
        // Layouts without the banner view are left as they are.
        if (banner == null) {
            return;
        }
        String text = RechargeManager.getInstance().getStatusTracker().getInfo().banner;
        // Both an empty and a null text hide the banner. The text is still set, so no earlier text
        // stays behind.
        banner.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        banner.setText(StringUtils.format(text));
    }
}
