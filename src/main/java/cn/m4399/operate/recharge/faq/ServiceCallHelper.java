/*
 * Gives the customer service phone number from the current recharge config and opens the phone
 * dialer with it filled in; nothing happens when no activity on the device can take a dial intent.
 */
package cn.m4399.operate.recharge.faq;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ActivityUtils;

/**
 * The customer service's phone of the pay config.
 */
public class ServiceCallHelper {
    public static String getServicePhoneText() {
        return RechargeManager.getInstance().getConfig().customerTel;
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void dial(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getServicePhoneText()));
        if (ActivityUtils.isResolvable(intent)) {
            activity.startActivity(intent);
        }
    }
}
