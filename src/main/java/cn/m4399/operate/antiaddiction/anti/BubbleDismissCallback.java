/*
 * Once JumpUrlHandler calls back, opens the router of the bubble held by its BubbleCallback; the
 * result itself is not read.
 */
package cn.m4399.operate.antiaddiction.anti;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class BubbleDismissCallback implements ResultCallback<Void> {
    final BubbleCallback bubbleCallback;

    BubbleDismissCallback(final BubbleCallback bubbleCallback) {
        this.bubbleCallback = bubbleCallback;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // 打开气泡关联的路由
        bubbleCallback.dialogManager.openRouter(bubbleCallback.activity,
                bubbleCallback.bubbleInfo.router);
    }
}
