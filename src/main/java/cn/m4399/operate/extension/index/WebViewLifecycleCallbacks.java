/*
 * Forwards host pause and resume to one AlWebView. Once registered on the Application, it sees
 * every activity's lifecycle, but calls onHostResume or onHostPause only for activities added with
 * trackActivity. Callers pair register with unregister and trackActivity with untrackActivity; the
 * other callbacks do nothing.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * WebViewLifecycleCallbacks Android WebView onPause onResume全局生命周期监听回调
 * 需要在Application上注册
 */
public class WebViewLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private final Application application; // 注册监听需要用到的上下文
    private final AlWebView webView; // 监听的 WebView 对象
    private final Set<Activity> activities; // 已缓存的 Activity 对象

    public WebViewLifecycleCallbacks(Application application, AlWebView webView) {
        this.application = application;
        this.webView = webView;
        // A set backed by a WeakHashMap, so a tracked activity that is never untracked is not kept
        // strongly reachable by this object.
        activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    }

    // 注册全局生命周期监听
    public void register() {
        application.registerActivityLifecycleCallbacks(this);
    }

    // 添加需要跟踪的 Activity
    public void trackActivity(Activity activity) {
        activities.add(activity);
    }

    // 注销全局生命周期监听
    public void unregister() {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    public void untrackActivity(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Untracked activities are ignored, so other screens of the app do not pause or resume
        // this WebView.
        if (activities.contains(activity)) {
            webView.onHostResume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activities.contains(activity)) {
            webView.onHostPause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
