/*
 * Maps an AdPosition's platformName key to a banner channel class name, and builds an AuBannerApi
 * for that class through the inherited newPositionInstance. Only the keys "1" and "5" are
 * registered. Any exception during creation is logged and turned into a null return, which
 * BannerStrategy counts as a failed platform before moving on.
 */
package com.elvatix.adunion.mads.banner;

import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.mads.banner.api.AuBannerApi;
import com.elvatix.adunion.mads.banner.channel.GdtBanner;
import com.elvatix.adunion.mads.banner.channel.TouTiaoBanner;
import com.elvatix.adunion.mads.base.AbstractAdFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for creating AuBannerApi by AdPosition channel
 */
public class BannerFactory extends AbstractAdFactory<AuBannerApi> {
    private static final String TAG = "BannerFactory";

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static Map<String, String> sChannelAdMap = new HashMap<>();

    static {
        sChannelAdMap.put("1", GdtBanner.class.getName());
        sChannelAdMap.put("5", TouTiaoBanner.class.getName());
    }

    private static class Inner {
        public static final BannerFactory INSTANCE =  new BannerFactory();
    }

    private BannerFactory() {
    }

    public static BannerFactory getInstance() {
        return Inner.INSTANCE;
    }

    @Override
    public AuBannerApi createApi(AdPosition adPosition) {
        AuBannerApi auDnBannerApi = null;
        try {
            // A key that is not registered yields a null className, which is passed on to
            // newPositionInstance as it is.
            String className = sChannelAdMap.get(adPosition.platformName);
            auDnBannerApi = newPositionInstance(adPosition.getUnionKey(), className, AuBannerApi.class);
            AdLogger.log(TAG, "banner instantiate success");
        } catch (Exception e) {
            AdLogger.log(TAG, "banner instantiate failed," + e.getMessage());
        }
        return auDnBannerApi;
    }
}
