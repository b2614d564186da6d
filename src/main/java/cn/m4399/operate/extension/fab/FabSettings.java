/*
 * Reads the remind-on-hide flag from ActivityTracker's feature settings on every call, without
 * caching it, so a later change is seen the next time.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.provider.ActivityTracker;

/**
 * The float ball's settings from the game's server.
 */
class FabSettings {

    /**
     * The player is asked before the ball is hidden (HideReminderDialog), unless the server turns
     * the question off.
     */
    static boolean shouldRemindOnHide() {
        return ActivityTracker.getInstance().getFeatures().fab.remindOnHide;
    }
}
