/*
 * Turns an ad position into a channel implementation of AuNativeAdApi. It maps the position's
 * platformName to a class name and asks the base factory to instantiate that class for the
 * position's union key. One shared instance is reached through getInstance.
 */
package com.elvatix.adunion.mads.nativead;

import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.mads.base.AbstractAdFactory;
import com.elvatix.adunion.mads.nativead.api.AuNativeAdApi;
import com.elvatix.adunion.mads.nativead.channel.GdtNativeExpressAd;
import com.elvatix.adunion.mads.nativead.channel.ToutiaoNativeAd;

import java.util.HashMap;
import java.util.Map;

/**
 * 原生广告工厂类,用于返回Api
 */
public class NativeAdFactory extends AbstractAdFactory<AuNativeAdApi> {
    private static final String TAG = NativeAdFactory.class.getSimpleName();
    /**
     * Only platform names "1" and "5" have a class; any other name yields a null class name in
     * createApi.
     */
    private static Map<String, String> sChannelAdMap = new HashMap<>();

    static {
        sChannelAdMap.put("1", GdtNativeExpressAd.class.getName());
        sChannelAdMap.put("5", ToutiaoNativeAd.class.getName());
    }

    private static final class Inner {
        public static final NativeAdFactory INSTANCE = new NativeAdFactory();
    }

    private NativeAdFactory() {
    }

    public static NativeAdFactory getInstance() {
        return Inner.INSTANCE;
    }

    @Override
    public AuNativeAdApi createApi(AdPosition adPosition) {
        AuNativeAdApi nativeAdApi = null;
        try {
            String className = sChannelAdMap.get(adPosition.platformName);
            // 初始化对象
            nativeAdApi = newPositionInstance(adPosition.getUnionKey(), className, AuNativeAdApi.class);
            AdLogger.log(TAG, "native ad instantiate success");
        } catch (Exception e) {
            AdLogger.log(TAG, "native ad instantiate failed," + e.getMessage());
        }
        return nativeAdApi;
    }
}
