/*
 * Holds the ad type codes; getAdTypes builds a new array on each call, so a caller changing it
 * affects no one else.
 */
package com.elvatix.adunion.core.constant;

/**
 * Ad type codes of the config and the stats.
 */
public final class AdTypes {
    private AdTypes() {
    }

    /**
     * Banner, splash, interstitial, native, reward video, full-screen video.
     */
    public static String[] getAdTypes() {
        return new String[]{"1", "2", "3", "4", "5", "6"};
    }
}
