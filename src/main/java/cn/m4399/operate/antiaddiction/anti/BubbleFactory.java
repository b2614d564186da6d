/*
 * Builds an anti-addiction bubble through FvBubbleBuilder.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.app.Activity;

import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.component.Banner;
import cn.m4399.operate.fv.FvBubbleBuilder;
import cn.m4399.operate.support.ResultCallback;

/**
 * Shows an anti-addiction bubble: its message, whose links go to the callback, and a close
 * button; the caller gives its action button (Banner.setPositiveButton).
 */
class BubbleFactory {

    /**
     * Only the message is passed on. Links in it report to linkCallback, and no other BubbleInfo
     * field is used here.
     */
    static Banner create(Activity activity, BubbleInfo data, ResultCallback<String> linkCallback) {
        return new FvBubbleBuilder().build(activity, data.message, linkCallback);
    }
}
