/*
 * Builds the filter for, and sends, a close broadcast whose action ends with the game key, and
 * pads an HTML dialog's layout around its rounded container. Sending also fires both
 * WindowLayoutHelper close broadcasts, so HTML dialogs and the user center and vice windows close
 * together. Paddings are computed on the first non-full-screen call and then reused from static
 * fields.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.ResUtils;

public class HtmlDialogHelper {
    private static final String closeHtmlDialogAction = "close.user.center.html.dialog" + WindowLayoutHelper.gameKey();

    /**
     * Zero means not computed yet; once set, later calls reuse these values as they are.
     */
    private static int topPadding = 0, rightPadding = 0;

    public static IntentFilter buildCloseFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(closeHtmlDialogAction);
        return intentFilter;
    }

    public static void sendCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(closeHtmlDialogAction));
        WindowLayoutHelper.sendCloseBroadcasts(activity);
    }

    public static void updateLayoutPadding(Activity activity, View layout, boolean isFullScreen) {
        CornerLinearLayout cornerLayout = (CornerLinearLayout) layout.findViewById(ResUtils.id("m4399_ope_id_ll_container"));
        // The empty listener makes the container clickable, so taps on it are consumed there.
        cornerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        cornerLayout.setFullScreen(isFullScreen);

        if (!isFullScreen && ActivityUtils.isAlive(activity)) {
            boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
            if (topPadding == 0) {
                int width = ResUtils.screenWidth();
                int height = ResUtils.screenHeight();
                // Portrait takes the shorter side as width, landscape the longer; e.g. portrait
                // 1080x2340 gives topPadding = 2340*3/16 = 438 and rightPadding = 1080 minus
                // viceWidth.
                int smallWidth = (isPortrait ? Math.min(width, height) : Math.max(width, height));
                int longHeight = (isPortrait ? Math.max(width, height) : Math.min(width, height));
                rightPadding = smallWidth - WindowLayoutHelper.getLayoutDimension(activity.getWindow(), "viceWidth");
                topPadding = longHeight * 3 / 16;
            }

            layout.setPadding(0, isPortrait ?
                    topPadding
                    : 0, isPortrait ? 0 : rightPadding, 0);
        }
    }
}
