/*
 * Shows the coupon summary's text in the pay page's panel, and hides the panel when that text is
 * empty.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.StringUtils;

/**
 * The price summary line of the pay page.
 */
class CouponPanel {
    void render(ViewGroup payView, CouponSummary.Display display) {
        TextView panel = payView.findViewById(ResUtils.id("m4399_ope_pay_coupon_panel"));
        // Layouts without the panel are left as they are.
        if (panel == null) {
            return;
        }
        // The text is set even when the panel is hidden, so no stale summary remains.
        panel.setVisibility(TextUtils.isEmpty(display.text) ? View.GONE : View.VISIBLE);
        panel.setText(StringUtils.format(display.text));
    }
}
