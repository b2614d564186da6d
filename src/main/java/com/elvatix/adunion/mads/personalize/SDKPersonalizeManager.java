package com.elvatix.adunion.mads.personalize;

import lib.support.common.util.AdLogger;

import com.elvatix.adunion.mads.personalize.api.IPersonalizeApi;
import com.elvatix.adunion.mads.personalize.channel.GDTPersonalize;
import com.elvatix.adunion.mads.personalize.channel.TouTiaoPersonalize;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * The personalized mode
 *
 */
public class SDKPersonalizeManager {
    private static final Map<String, IPersonalizeApi> cacheMap;
    /**
     * Keys are the platformName values also used by RewardVideoAdFactory ("1" and "5"); each maps
     * to the class built for that platform.
     */
    private static final Map<String, Class<? extends IPersonalizeApi>> sChannelAdMap;

    static {
        cacheMap = new HashMap<>();
        sChannelAdMap = new HashMap<>();
        sChannelAdMap.put("1", GDTPersonalize.class);
        sChannelAdMap.put("5", TouTiaoPersonalize.class);
    }

    /**
     * The specified AdApi implementation class to instantiate
     *
     * @param clazz The specified class
     * @return The instance of the AdApi{@link IPersonalizeApi}
     * @throws Exception Exception
     */
    protected static IPersonalizeApi internalCreate(Class<? extends IPersonalizeApi> clazz) throws Exception {
        // Needs a no-argument constructor; without one this throws NoSuchMethodException, which
        // the caller catches and logs.
        Constructor<? extends IPersonalizeApi> constructor = clazz.getDeclaredConstructor();
        //Ignore access checking to reflect on the constructor of the private class
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Set the personalized mode - Control all the platform in effect
     * <p>
     * Corresponding platform:
     * GDT personalized mode method: {{@link com.qq.e.comm.managers.setting.GlobalSetting#setPersonalizedState}}
     * 头条: {@link com.bytedance.sdk.openadsdk.TTAdSdk#updateAdConfig(com.bytedance.sdk.openadsdk.TTAdConfig)}
     *
     * @param isCanUsePersonalAd Whether personalized mode is allowed
     */
    public static void setPersonalizeEnabled(boolean isCanUsePersonalAd) {
        // One try covers the whole loop, so if one channel fails to instantiate, the channels
        // after it are not updated on this call.
        try {
            for (String channelName : sChannelAdMap.keySet()) {
                IPersonalizeApi personalizeApi = cacheMap.get(channelName);

                if (personalizeApi == null) {
                    personalizeApi = internalCreate(sChannelAdMap.get(channelName));
                    // Only successful instances are cached, so a channel that failed is created
                    // again on the next call.
                    cacheMap.put(channelName, personalizeApi);
                }
                personalizeApi.setPersonalizeEnabled(isCanUsePersonalAd);
            }

        } catch (Exception e) {
            AdLogger.log(new String[]{"IPersonalizeApi instantiate failed," + e.getMessage()});
        }
    }

}
