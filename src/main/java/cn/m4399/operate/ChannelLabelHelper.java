/*
 * Puts one small label with a channel's intro into its row's container, or hides the container
 * when the intro is empty.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows a channel's label (its intro) in the label container of its row.
 */
class ChannelLabelHelper {
    void showLabels(FrameLayout container, PayChannel channel) {
        // The container is cleared first, so a label from an earlier bind never stays.
        container.removeAllViews();
        if (TextUtils.isEmpty(channel.intro)) {
            container.setVisibility(View.GONE);
            return;
        }
        TextView label = new TextView(container.getContext());
        label.setText(channel.intro);
        // The size is in sp, the unit setTextSize(float) uses.
        label.setTextSize(10);
        container.addView(label);
        container.setVisibility(View.VISIBLE);
    }
}
