/*
 * Delegates to the shared tracker's float ball controller, whose openUserCenter does the showing.
 */
package cn.m4399.operate.provider;

import android.app.Activity;

/**
 * The player's personal center: the user center, opened as a tap on the float ball opens it, so
 * the ball steps aside while it shows.
 */
public class PersonalCenter {

    public void show(Activity activity) {
        ActivityTracker.getInstance().fabController().openUserCenter();
    }
}
