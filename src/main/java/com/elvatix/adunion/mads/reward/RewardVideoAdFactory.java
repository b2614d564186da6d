/*
 * Creates the per-channel reward video implementation for one ad position. The position's
 * platformName picks a class name from a static map, and the inherited newPositionInstance builds
 * it keyed by the position's union key. Any exception is logged and turned into a null result,
 * which the strategy counts as a failed attempt.
 */
package com.elvatix.adunion.mads.reward;

import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.mads.base.AbstractAdFactory;
import com.elvatix.adunion.mads.reward.api.AuRewardVideoAdApi;
import com.elvatix.adunion.mads.reward.channel.GdtRewardVideoAd;
import com.elvatix.adunion.mads.reward.channel.TouTiaoRewardVideoAd;

import java.util.HashMap;
import java.util.Map;

/**
 * The reward AD factory
 */
public class RewardVideoAdFactory extends AbstractAdFactory<AuRewardVideoAdApi> {
    private static final String TAG = "RewardVideoAdFactory";
    /**
     * Keyed by the value carried in AdPosition.platformName; only "1" and "5" are registered, so
     * any other name maps to null.
     */
    private static Map<String, String> sChannelAdMap;

    static {
        sChannelAdMap = new HashMap<>();

        sChannelAdMap.put("1", GdtRewardVideoAd.class.getName());
        sChannelAdMap.put("5", TouTiaoRewardVideoAd.class.getName());
    }

    private RewardVideoAdFactory() {
    }

    /**
     * The JVM initializes Inner once, on first use, so every caller shares the one instance.
     */
    public static RewardVideoAdFactory getInstance() {
        return Inner.INSTANCE;
    }

    @Override
    public AuRewardVideoAdApi createApi(AdPosition adPosition) {
        AuRewardVideoAdApi api = null;
        try {
            // An unregistered platform gives a null className, and any exception from the lookup
            // or instantiation lands in the catch below.
            String className = sChannelAdMap.get(adPosition.platformName);
            api = newPositionInstance(adPosition.getUnionKey(), className, AuRewardVideoAdApi.class);
            AdLogger.log(TAG, "reward video ad instantiate success");
        } catch (Exception e) {
            AdLogger.log(TAG, "reward video ad instantiate failed," + e.getMessage());
        }
        // Null whenever instantiation failed, so callers must check before use.
        return api;
    }


    private static class Inner {
        public static final RewardVideoAdFactory INSTANCE = new RewardVideoAdFactory();
    }
}
