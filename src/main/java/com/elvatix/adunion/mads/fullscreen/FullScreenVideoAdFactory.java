/*
 * Builds the channel implementation of AuFullScreenVideoAdApi for an AdPosition. The platform name
 * is looked up in a static table of class names, and the result is passed with the position's
 * union key to newPositionInstance from the base factory. Only keys "5" and "1" are registered.
 * Any exception is logged and turned into a null result, which FullScreenVideoAdStrategy treats as
 * a missing platform.
 */
package com.elvatix.adunion.mads.fullscreen;

import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.mads.base.AbstractAdFactory;
import com.elvatix.adunion.mads.fullscreen.api.AuFullScreenVideoAdApi;
import com.elvatix.adunion.mads.fullscreen.channel.GDTFullScreenVideoAd;
import com.elvatix.adunion.mads.fullscreen.channel.ToutiaoFullScreenVideoAd;

import java.util.HashMap;
import java.util.Map;

public class FullScreenVideoAdFactory extends AbstractAdFactory<AuFullScreenVideoAdApi> {

    private static final String TAG = FullScreenVideoAdFactory.class.getSimpleName();
    /**
     * Filled once in the static block and only read afterwards; key "1" maps to
     * GDTFullScreenVideoAd and "5" to ToutiaoFullScreenVideoAd.
     */
    private static Map<String, String> sChannelAdMap = new HashMap<>();

    static {
        sChannelAdMap.put("5", ToutiaoFullScreenVideoAd.class.getName());
        sChannelAdMap.put("1", GDTFullScreenVideoAd.class.getName());
    }

    private FullScreenVideoAdFactory() {
    }

    public static FullScreenVideoAdFactory getInstance() {
        return Inner.INSTANCE;
    }

    @Override
    public AuFullScreenVideoAdApi createApi(AdPosition adPosition) {
        AuFullScreenVideoAdApi auFullScreenVideoAdApi = null;
        try {
            // An unregistered platform name yields a null class name, which is passed on
            // unchanged.
            String clazzName = sChannelAdMap.get(adPosition.platformName);
            auFullScreenVideoAdApi = newPositionInstance(adPosition.getUnionKey(), clazzName, AuFullScreenVideoAdApi.class);
            AdLogger.log(TAG, "full screen video ad instantiate success");
        } catch (Exception e) {
            AdLogger.log(TAG, "full screen video ad instantiate failed," + e.getMessage());
        }

        return auFullScreenVideoAdApi;
    }

    /**
     * Lazy holder; together with the private constructor this is the only instance.
     */
    private static class Inner {
        public static final FullScreenVideoAdFactory INSTANCE = new FullScreenVideoAdFactory();
    }

}
