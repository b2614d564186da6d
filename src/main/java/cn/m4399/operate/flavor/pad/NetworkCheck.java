/*
 * A receiver bound to one CheckFragment that asks it to refresh its steps on every broadcast it is
 * registered for, plus a helper that opens the system wireless settings.
 */
package cn.m4399.operate.flavor.pad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Checks the steps of the purchase check again when the network or an installed app changes (the
 * game box installed, upgraded or removed).
 */
class NetworkCheck extends BroadcastReceiver {
    private final CheckFragment fragment;

    NetworkCheck(CheckFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast can arrive after the fragment has left its activity; the refresh is skipped
        // then.
        if (fragment.isAdded()) {
            fragment.refreshSteps();
        }
    }

    static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // The context may not be an Activity, and starting an activity from a non-activity context
        // without FLAG_ACTIVITY_NEW_TASK throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
