/*
 * Picks landscape or portrait from the argument, or from the current configuration, then shows an
 * HtmlDialog with a title bar. The dialog's window is then resized to a share of the screen that
 * depends on the shape chosen.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * Shows a web page in a dialog shaped for the screen: wide in landscape, tall in portrait.
 */
public class HtmlOrientation {

    /**
     * @param orientation "landscape" or "portrait" for that shape; anything else follows the
     *                    screen's current orientation.
     */
    public static void show(Activity activity, CharSequence title, String url, String orientation) {
        // A dying activity cannot host a dialog, so nothing is shown.
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }

        boolean landscape;
        if ("landscape".equals(orientation)) {
            landscape = true;
        } else if ("portrait".equals(orientation)) {
            landscape = false;
        } else {
            // Any other value, null included, follows the screen's current orientation.
            landscape = activity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
        }

        HtmlDialog dialog = new HtmlDialog(activity, url, HtmlDialog.NAVIGATION_TITLE, new AbsDialog.DialogBuilder()
                .theme(ResUtils.style("m4399.Operate.Theme.Dialog.Content.Translucent"))
                .setTitle(title));
        // The window's size is set after show(); the dialog is already visible by the time it is
        // resized.
        dialog.show();

        // Landscape: 70% of the width, 90% of the height; portrait the other way round.
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Multiplying before dividing keeps integer precision: a 1920 by 1080 landscape screen
            // gives 1344 by 972.
            lp.width = ResUtils.screenWidth() * (landscape ? 7 : 9) / 10;
            lp.height = ResUtils.screenHeight() * (landscape ? 9 : 7) / 10;
            window.setAttributes(lp);
        }
    }
}
