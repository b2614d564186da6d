/*
 * Builds the channel-specific splash implementation for an ad position by mapping its platform
 * name to a class name and letting the base factory instantiate it. Any exception during creation
 * is logged and turned into a null result, which SplashAdStrategy treats as a failed position.
 */
package com.elvatix.adunion.mads.splash;

import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.mads.base.AbstractAdFactory;
import com.elvatix.adunion.mads.splash.api.AuSplashAdApi;
import com.elvatix.adunion.mads.splash.channel.GdtSplash;
import com.elvatix.adunion.mads.splash.channel.TouTiaoSplash;

import java.util.HashMap;
import java.util.Map;

public class SplashAdFactory extends AbstractAdFactory<AuSplashAdApi> {

    private static final String TAG = SplashAdFactory.class.getSimpleName();

    /**
     * Keys are matched against AdPosition.platformName; an unmapped name yields a null class name.
     */
    private static Map<String, String> sChannelAdMap;

    static {
        sChannelAdMap = new HashMap<>();
        sChannelAdMap.put("1", GdtSplash.class.getName());
        sChannelAdMap.put("5", TouTiaoSplash.class.getName());
    }

    private SplashAdFactory() {
    }

    public static SplashAdFactory getInstance() {
        return Inner.INSTANCE;
    }

    @Override
    public AuSplashAdApi createApi(AdPosition adPosition) {
        AuSplashAdApi channelAd = null;

        try {
            String splashApiVersion = sChannelAdMap.get(adPosition.platformName);
            channelAd = newPositionInstance(adPosition.getUnionKey(), splashApiVersion, AuSplashAdApi.class);
            AdLogger.log(TAG, "splash ad instantiate success");
        } catch (Exception e) {
            AdLogger.log(TAG, "splash ad instantiate failed," + e.getMessage());
        }
        return channelAd;
    }

    private static class Inner {
        public static final SplashAdFactory INSTANCE = new SplashAdFactory();
    }
}
