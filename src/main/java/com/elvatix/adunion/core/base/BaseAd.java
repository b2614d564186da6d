/*
 * Cooling check shared by ad subclasses: the stored time changes only when a load is let through,
 * so a refused call leaves the window running from the last allowed load.
 */
package com.elvatix.adunion.core.base;

import android.os.SystemClock;

/**
 * Base of every channel ad: a position's cooling time between two loads.
 */
public abstract class BaseAd {
    private long lastLoadTime = -1;

    /**
     * True while fewer than the given seconds have passed since this ad's last load; otherwise
     * the time of this load is kept and false is returned.
     */
    protected boolean isInCoolingTime(long seconds) {
        long now = SystemClock.elapsedRealtime();
        // A stored time of -1 means no load yet, so the first call always passes; with seconds =
        // 30 and a load 10 s ago, 10000 < 30000 refuses it.
        if (lastLoadTime >= 0 && now - lastLoadTime < seconds * 1000) {
            return true;
        }
        lastLoadTime = now;
        return false;
    }
}
