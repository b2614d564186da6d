/*
 * Inflates the anti bubble layout, fills its AlignTextView with the message in white, and wraps it
 * in a Banner pinned top-center at the configured width; the negative button dismisses that
 * banner. build returns what banner.show(false) returns, and the caller adds the positive button.
 */
package cn.m4399.operate.fv;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.Banner;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;

/**
 * Shows a face-verification bubble: its message and a close button; the caller gives its action
 * button (Banner.setPositiveButton).
 */
public class FvBubbleBuilder {

    public Banner build(Activity activity, FvBubbleData data) {
        // The data's action is not wired here; the caller sets the positive button on the returned
        // banner.
        return build(activity, data.message, null);
    }

    /**
     * A bubble with this message, whose links go to the callback (none when it is null).
     */
    public Banner build(Activity activity, String message, ResultCallback<String> linkCallback) {
        View view = LayoutInflater.from(activity).inflate(ResUtils.layoutId("m4399_ope_anti_bubble"), null);
        AlignTextView content = (AlignTextView) view.findViewById(ResUtils.id("m4399_ope_id_atv_message"));
        content.setContent(message, ResUtils.colorId("m4399_ope_color_ffffff"), 2f, 13);
        content.setOnALabelClick(linkCallback);
        final Banner banner = Banner.create()
                .setContentView(view)
                .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                .setWidth(ResUtils.dimension(ResUtils.dimenId("m4399_ope_banner_width")));
        // banner is final so the listener can dismiss the same instance that is shown below.
        banner.setButtonListener(ResUtils.id("m4399_ope_id_banner_action_negative"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                banner.dismiss();
            }
        });
        return banner.show(false);
    }
}
