/*
 * Called when the user presses the retry button in the preset result dialogs.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

public interface RetryCallback {
    void onRetry();
}
