/*
 * Builds stat URLs and sends them through StatRepository, in two kinds: ad events tied to an
 * AdPosition and device events. Each ad event method only fixes the source label and delegates to
 * statAdEvent, which builds the query with getStatUrl. Device events add a type code, the app id,
 * env and device info. App id, env and version are read from SDKConfiguration at send time.
 */
package com.elvatix.adunion.core.stat;

import lib.support.common.util.DeviceUtils;
import lib.support.common.util.UrlUtils;

import com.elvatix.adunion.core.SDKConfiguration;
import com.elvatix.adunion.core.model.AdPosition;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 统计工具类对外暴露统计方法
 */
public class StatUtils {
    private static final String URL_STAT_HOST = "https://stats.adnetwork.example/mobile_union/media.log";
    private static final String URL_STAT_DEVICE_HOST = "https://stats.adnetwork.example/mobile-union/device.log";

    private static final String QUESTION_MARK = "?";
    /**
     * appId=xxx&adType=6&channel=1&posId=10003&cPosId=28&
     *         version=1.0.0&source=show&env=dev
     */
    private static final String PARAM_APP_ID = "appId";
    private static final String PARAM_AD_TYPE = "adType";
    private static final String PARAM_CHANNEL = "channel";
    private static final String PARAM_POS_ID = "posId";
    private static final String PARAM_COPS_ID = "cPosId";
    private static final String PARAM_VERSION = "version";
    private static final String PARAM_SOURCE = "source";
    private static final String PARAM_ENV = "env";


    /**
     * Device-stat query keys and type codes: 1 marks the start event, 2 a heartbeat.
     */
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_DEVICE = "device";
    private static final String DEVICE_STAT_START_EVENT = "1";
    private static final String DEVICE_STAT_HEART_EVENT = "2";


    /**
     * 根据参数拼接url链接
     * @param appId
     * @param adType
     * @param channel
     * @param posId
     * @param cPosId
     * @param source
     * @return
     */
    private static String getStatUrl(
            String appId,
            String adType, String channel,
            String posId, String cPosId, String source) {

        // A LinkedHashMap is used so the parameters iterate in the order they are put.
        Map<String, String > params = new LinkedHashMap<>();

        params.put(PARAM_APP_ID, appId);
        params.put(PARAM_AD_TYPE, adType);
        params.put(PARAM_CHANNEL, channel);
        params.put(PARAM_POS_ID, posId);
        params.put(PARAM_COPS_ID, cPosId);

        // The version gets a "V" prefix, so SDK version 1.0.0 is sent as V1.0.0.
        params.put(PARAM_VERSION, "V" + SDKConfiguration.getSDKVersion());
        params.put(PARAM_SOURCE, source);
        params.put(PARAM_ENV, SDKConfiguration.getEnv());
        return URL_STAT_HOST + QUESTION_MARK + UrlUtils.buildQuery(params);
    }


    /**
     * 统计广告事件
     *
     * @param position
     * @param adType
     * @param source
     */
    public static void statAdEvent(AdPosition position, String adType, String source) {
        // A null position sends nothing at all.
        if (position == null) {
            return;
        }

        // Fields map as channel from platformName, posId from auPositionId and cPosId from
        // positionId.
        StatRepository.statAdEventToServer(StatUtils.getStatUrl(SDKConfiguration.getAppId(),
                adType, position.platformName, position.auPositionId, position.positionId, source));
    }


    /**
     * 统计广告的请求
     *
     * @param position
     * @param adType
     */
    public static void statAdRequestEvent(AdPosition position, String adType) {
        // The source labels sent by these wrappers are req, show, click, video_error and
        // video_not_complete.
        statAdEvent(position, adType, "req");
    }

    /**
     * 统计广告的展示
     *
     * @param position
     * @param adType
     */
    public static void statAdShowEvent(AdPosition position, String adType) {
        statAdEvent(position, adType, "show");
    }

    /**
     * 统计广告的点击
     *
     * @param position
     * @param adType
     */
    public static void statAdClickEvent(AdPosition position, String adType) {
        statAdEvent(position, adType, "click");
    }

    /**
     * 统计广告的视频错误
     *
     * @param position
     * @param adType
     */
    public static void statAdVideoErrorEvent(AdPosition position, String adType) {
        statAdEvent(position, adType, "video_error");
    }

    /**
     * 统计广告的视频未完成
     *
     * @param position
     * @param adType
     */
    public static void statAdVideoNotCompleteEvent(AdPosition position, String adType) {
        statAdEvent(position, adType, "video_not_complete");
    }


    /**
     * 开机统计
     */
    public static void statDeviceStartEvent() {
        statDeviceEvent(DEVICE_STAT_START_EVENT);
        // Each start call sends two device requests, type 1 then type 2, so a heartbeat is
        // recorded at startup without waiting for StatHeartManager's timer.
        statDeviceEvent(DEVICE_STAT_HEART_EVENT); // 开机事件发生后必立即发送开机心跳
    }

    /**
     * 心跳统计
     */
    public static void statDeviceHeartEvent() {
        // Called by StatHeartManager each time its tick count reaches the interval.
        statDeviceEvent(DEVICE_STAT_HEART_EVENT);
    }

    /**
     * device统计
     * type=1&appId=xxx&env=pro
     * @param type
     */
    public static void statDeviceEvent(String type) {
        // Device events go to the device endpoint rather than the media one, with type, appId, env
        // and device put in that order.
        Map<String, String > params = new LinkedHashMap<>();

        params.put(PARAM_TYPE, type);
        params.put(PARAM_APP_ID, SDKConfiguration.getAppId());
        params.put(PARAM_ENV, SDKConfiguration.getEnv());
        params.put(PARAM_DEVICE, DeviceUtils.getDeviceInfo(SDKConfiguration.getApplicationContext()));
        StatRepository.statAdEventToServer(URL_STAT_DEVICE_HOST
                + QUESTION_MARK + UrlUtils.buildQuery(params));
    }
}
