/*
 * Relays a provider's token result: success goes straight to the original prefetch callback,
 * failure triggers the next provider or the final failure through retryOrFail.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.LoginCallback;

class P3rdRetryListener implements LoginCallback {
    final P3rdInitCallback p3rdInitCallback;

    P3rdRetryListener(P3rdInitCallback p3rdInitCallback) {
        this.p3rdInitCallback = p3rdInitCallback;
    }

    @Override
    public void onResult(long code, String msg) {
        if (code == 0) {
            p3rdInitCallback.callback.onResult(code, msg);
        } else {
            p3rdInitCallback.retryOrFail(code, msg);
        }
    }
}
