/*
 * Ties a floating widget to one activity: it listens to application-wide lifecycle callbacks,
 * keeps only those for the watched activity, and forwards start, stop and destroy events to a
 * single Callback. Layout changes of the activity's content view are reported as sizes, as width
 * and height when the notch height is zero and as the raw right and bottom edges otherwise. The
 * listener is reached only between register and unregister, because unregister clears it, and
 * destroying the watched activity unregisters automatically.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.StatusBarCompat;

class ActivityWatcher implements Application.ActivityLifecycleCallbacks, View.OnLayoutChangeListener {
    private final Activity activity;
    private final View contentView;

    private Callback listener;
    private boolean registered;
    /**
     * Set when the watched activity stops; the next resume of any other activity clears it and
     * shows the widget again, so that happens once per stop.
     */
    private boolean wasStopped;

    interface Callback extends SizeCallback {
        void onStopped(Activity activity);

        void setVisible(boolean visible, boolean animate);

        void onDestroyed(Activity activity);

        void onStarted(Activity activity);
    }

    interface SizeCallback {
        void onSizeChanged(int w, int h);
    }

    ActivityWatcher(Activity activity) {
        this.activity = activity;

        contentView = activity.findViewById(android.R.id.content);
        contentView.addOnLayoutChangeListener(this);
    }

    void unregister() {
        if (registered) {
            registered = false;

            listener = null;
            contentView.removeOnLayoutChangeListener(this);
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    void register(Callback callback) {
        // A second register is ignored, so the first callback stays until unregister.
        if (registered) return;

        listener = callback;
        registered = true;

        contentView.addOnLayoutChangeListener(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (listener != null && activity == this.activity) {
            listener.onStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Another activity came to the front after the watched one was stopped.
        if (wasStopped && (listener != null && activity != this.activity)) {
            wasStopped = false;
            listener.setVisible(true, true);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (listener != null && activity == this.activity) {
            // The hide request goes out before wasStopped is raised and onStopped is called.
            listener.setVisible(false, true);
            wasStopped = true;
            listener.onStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (listener != null && activity == this.activity) {
            listener.onDestroyed(activity);
            // Drops the lifecycle and layout listeners once the activity is gone.
            unregister();
        }
    }

    @Override
    public void onLayoutChange(
            View v,
            int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom
    ) {
        // Nothing is reported while the activity is finishing.
        if (listener != null && !activity.isFinishing()) {
            if (StatusBarCompat.getNotchHeight() == 0) {
                // 无刘海
                listener.onSizeChanged(right - left, bottom - top);
            } else {
                listener.onSizeChanged(right, bottom);
            }
        }
    }
}
