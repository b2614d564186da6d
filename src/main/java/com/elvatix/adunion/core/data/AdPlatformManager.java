package com.elvatix.adunion.core.data;

import com.elvatix.adunion.core.SDKConfiguration;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.listener.OnAuInitListener;

/**
 * The type ad platform manager.
 * 管理AdPositionMeta数据的管理类
 */
public class AdPlatformManager {
    /**
     * Gets ad position.
     *
     * @param adType     the ad type 广告类型
     * @param auPosId    the au pos id 在4399平台申请的广告位ID
     * @return the ad position
     */
    public static AdPositionMeta getAdPositionMeta(String adType, String auPosId) {
        return ApiResponseProcessor.getAdPositionMeta(adType, auPosId);
    }

    /**
     * Has ad position data.
     *
     * @param auPosId the au pos id
     * @return the boolean
     */
    public static boolean hasAdPositionData(String auPosId) {
        return ApiResponseProcessor.hasAdPositionData(auPosId);
    }

    /**
     * 初始化sdk，先获取环境配置，再获取广告配置
     *
     * @param appId    平台ID
     * @param listener 初始化结果回调
     */
    public static void initConfig(String appId, final OnAuInitListener listener) {
        // The app id is stored before any request so later stat URLs can read it.
        SDKConfiguration.setAppId(appId);
        // The env config request runs first, and it chains into the ad config request. The
        // listener is notified only after that second step, or on an env network error.
        ApiRepository.initEnvConfig(appId, listener);
    }
}
