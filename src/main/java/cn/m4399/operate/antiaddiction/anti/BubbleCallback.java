/*
 * Connects a bubble's click result to navigation: the string result and the manager's current
 * bubble go to JumpUrlHandler, and a BubbleDismissCallback then opens the bubble's router through
 * the dialog manager.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.app.Activity;

import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.component.JumpUrlHandler;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class BubbleCallback implements ResultCallback<String> {
    final AntiDialogManager dialogManager;
    final Activity activity;
    final BubbleInfo bubbleInfo;

    BubbleCallback(final AntiDialogManager dialogManager, final Activity activity,
                          final BubbleInfo bubbleInfo) {
        this.dialogManager = dialogManager;
        this.activity = activity;
        this.bubbleInfo = bubbleInfo;
    }

    /**
     * Reads dialogManager.bubble when the result arrives, so it passes whichever bubble the
     * manager holds at that moment.
     */
    @Override
    public void onResult(AlResult<String> result) {
        // 处理气泡返回的链接，完成后打开对应的路由
        JumpUrlHandler.handleUrlWithCallback(activity, dialogManager.bubble, result.data(),
                new BubbleDismissCallback(this));
    }
}
