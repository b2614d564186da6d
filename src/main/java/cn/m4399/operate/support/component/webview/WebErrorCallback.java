/*
 * One callback method, which receives the link's url together with a message string.
 */
package cn.m4399.operate.support.component.webview;

/**
 * Told when the page opens a link of a scheme that no app on the device handles, such as an app
 * that is not installed.
 */
public interface WebErrorCallback {
    void onSchemeMissing(String url, String message);
}
