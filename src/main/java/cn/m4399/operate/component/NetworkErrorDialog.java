/*
 * Network-error dialog with a fixed width, layout and title that the user cannot cancel. It wires
 * two buttons: one opens the system Wi-Fi settings, and the other opens a help page in an external
 * viewer. The help page is chosen by whether the device runs MIUI and is tagged with the source
 * and the app name.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * 网络错误提示弹框
 */

public class NetworkErrorDialog extends ActionDialog {

    private static final String COMMON_GUIDE_URL = "https://www.sdkvendor.example/help/abox_guide_common.html";
    private static final String MIUI_GUIDE_URL = "https://www.sdkvendor.example/help/abox_guide_miui.html";

    public NetworkErrorDialog(Activity activity, AbsDialog.DialogBuilder builder) {
        // The builder is configured before it reaches the superclass, and cancelable(false) stops
        // the dialog from being dismissed by cancelling.
        super(activity, builder.width(ResUtils.dimenId("m4399_dialog_width_304"))
                .layout(ResUtils.layoutId("m4399_ope_network_error_dialog"))
                .cancelable(false)
                .setTitle(ResUtils.stringId("m4399_ope_network_error_dialog_title")));
    }

    @Override
    protected void initView() {
        setClickListener(ResUtils.id("m4399_id_btn_check_network"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);

                // Checking resolveActivity first avoids starting an intent that nothing handles;
                // without a handler, only a warning is logged.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    Logger.warn("can not open wifi settings");
                }
            }
        });

        setClickListener(ResUtils.id("m4399_id_btn_enable_permission"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = DeviceInfo.isMiui() ? MIUI_GUIDE_URL : COMMON_GUIDE_URL;
                // Uri.Builder appends and encodes from=sdk and name=<app name> after the chosen
                // page address.
                Uri uri = Uri.parse(url).buildUpon()
                        .appendQueryParameter("from", "sdk")
                        .appendQueryParameter("name", AppUtils.getAppName())
                        .build();
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Here a missing handler is caught as ActivityNotFoundException rather than
                // checked in advance, so the dialog stays open in either case.
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.warn("can not open webpage");
                }
            }
        });
    }
}
