/*
 * Singleton factory that turns an AdPosition into an interstitial channel implementation. The
 * position's platformName selects a class name from sChannelAdMap, and the inherited
 * newPositionInstance builds the instance for that class, given the position's union key and the
 * AuInterstitialAdApi type. Any exception is caught and logged, so callers such as
 * InterstitialAdStrategy receive null and count it as a failed position.
 */
package com.elvatix.adunion.mads.interstitial;

import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.mads.base.AbstractAdFactory;
import com.elvatix.adunion.mads.interstitial.api.AuInterstitialAdApi;
import com.elvatix.adunion.mads.interstitial.channel.GdtInterstitial;
import com.elvatix.adunion.mads.interstitial.channel.TouTiaoInterstitial;

import java.util.HashMap;
import java.util.Map;

/**
 * 插屏广告类构造
 */
public class InterstitialFactory extends AbstractAdFactory<AuInterstitialAdApi> {
    private static final String TAG = InterstitialFactory.class.getSimpleName();

    private static Map<String, String> sChannelAdMap = new HashMap<>();

    static {
        sChannelAdMap.put("1", GdtInterstitial.class.getName());
        sChannelAdMap.put("5", TouTiaoInterstitial.class.getName());
    }

    private static class Inner {
        public static final InterstitialFactory INSTANCE = new InterstitialFactory();
    }

    public static InterstitialFactory getInstance() {
        return Inner.INSTANCE;
    }

    private InterstitialFactory() {
    }

    @Override
    public AuInterstitialAdApi createApi(AdPosition adPosition) {
        AuInterstitialAdApi api = null;

        try {
            // adPosition must not be null: a null position throws here, is caught like any other
            // failure, and yields null.
            String channelClassName = sChannelAdMap.get(adPosition.platformName);
            api = newPositionInstance(adPosition.getUnionKey(), channelClassName, AuInterstitialAdApi.class);
            AdLogger.log(TAG, "interstitial ad instantiate success");
        } catch (Exception e) {
            AdLogger.log(TAG, "interstitial ad instantiate failed," + e.getMessage());
        }
        return api;
    }
}
