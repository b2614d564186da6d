/*
 * Lazily held singleton that opens the game box forums HTML dialog when the tracked config enables
 * the game box, and does nothing otherwise.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ActivityTracker;

/**
 * Opens the game box shortcut when it is enabled by the config.
 */
public class LauncherHelper {
    private LauncherHelper() {
    }

    public static LauncherHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void launch(Activity activity) {
        if (!isEnabled()) {
            return;
        }

        new GameBoxLauncher().openForums().launchHtmlDialog(activity);
    }

    /**
     * Determine whether to open the shortcut of game box.
     *
     * @return On or off.
     */
    public boolean isEnabled() {
        return ActivityTracker.getInstance().config().gameBox.enabled;
    }

    /**
     * The holder defers creating the instance until getInstance first touches it, and class
     * initialization makes that thread-safe.
     */
    static class InstanceHolder {
        private static final LauncherHelper INSTANCE = new LauncherHelper();
    }
}
