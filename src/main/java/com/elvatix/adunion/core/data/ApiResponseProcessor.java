/*
 * Turns the home-config payload into lookup tables for ad positions and platform credentials, then
 * starts the ad platform SDKs and device statistics. parseJson first clears every table and the
 * preference cache. It then fills platformDataMap from "channels" and the two position maps from
 * "adInfo", and only after that calls SDKInitializeManager.initSDK, the start stat and the
 * heartbeat. Readers go through getAdPositionMeta, which falls back to AdPosCacheUtil,
 * hasAdPositionData, which checks memory only, and getPlatformData.
 */
package com.elvatix.adunion.core.data;

import android.util.Log;

import com.elvatix.adunion.core.constant.AdPlatforms;
import com.elvatix.adunion.core.constant.AdTypes;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.core.model.PlatformData;
import com.elvatix.adunion.core.stat.StatHeartManager;
import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.mads.initialize.SDKInitializeManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处理广告数据的类
 */
class ApiResponseProcessor {
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_CHANNELS = "channels";
    private static final String KEY_CHANNEL_APP_ID = "channelAppId";
    private static final String KEY_CHANNEL_SECRET = "channelSecret";
    private static final String KEY_AD_INFO = "adInfo";
    private static final String KEY_CHANNEL_POSITION = "channelPosId";
    private static final String KEY_CHANNEL_PLACEMENT_ID = "channelPlacementId";
    private static final String KEY_LIMIT_TIME = "timeLimit";

    /**
     * Keyed by adType_auPosId, so the same position id under two ad types gets two entries.
     */
    private static Map<String, AdPositionMeta> positionIdCacheData = new ConcurrentHashMap<>();
    /**
     * Keyed by auPosId alone; if one id appears under several ad types, the type parsed last in
     * AdTypes.getAdTypes order overwrites the others.
     */
    private static Map<String, AdPositionMeta> positionDataMap = new ConcurrentHashMap<>();
    /**
     * Keyed by channel id, holding each platform's app id and secret; passed whole to initSDK.
     */
    private static Map<String, PlatformData> platformDataMap = new ConcurrentHashMap<>();

    /**
     * 合并key，由广告类型和广告位id的值
     * @param adType
     * @param auPosId
     * @return
     */
    private static String getAdPosKey(String adType, String auPosId) {
        // For example adType "A" and auPosId "100" give "A_100"; the same key is used for the
        // in-memory map and the preference cache.
        return adType + "_" + auPosId;
    }

    /**
     * 对外暴露广告位信息
     * @param adType
     * @param auPosId
     * @return
     */
    public static AdPositionMeta getAdPositionMeta(String adType, String auPosId) {
        String cacheKey = getAdPosKey(adType, auPosId);
        AdPositionMeta adPositionMeta = positionIdCacheData.get(cacheKey);
        // Memory is checked first; the preference cache only answers when the in-memory map has no
        // entry, such as before any config has been parsed in this process.
        if (adPositionMeta == null) {
            adPositionMeta = AdPosCacheUtil.getAdPositionMeta(cacheKey);
        }
        return adPositionMeta;
    }

    /**
     * @param channelId 渠道id
     * @return 返回对应渠道的appid和secret
     */
    public static PlatformData getPlatformData(String channelId) {
        return platformDataMap.get(channelId);
    }

    /**
     * 指定广告位id是否存在广告数据
     * @param auPositionId
     * @return
     */
    public static boolean hasAdPositionData(String auPositionId) {
        // Unlike getAdPositionMeta this ignores the preference cache, so it is false until a
        // config has been parsed in this process.
        return positionDataMap.get(auPositionId) != null;
    }

    /**
     * 解析某个广告类型的数据
     * @param adType
     * @param data
     */
    @SuppressWarnings("unchecked")
    private static void parseAd(String adType, JSONObject data) {
        // Expects data[adType] to map each auPosId to an array of channel entries; a missing ad
        // type or a non-array value is skipped.
        JSONObject jsonObj = data.optJSONObject(adType);
        if (jsonObj == null) {
            return;
        }

        Iterator iterator = jsonObj.keys();
        while (iterator.hasNext()) {
            String auPosId = String.valueOf(iterator.next());
            JSONArray _jsonArray = jsonObj.optJSONArray(auPosId);

            if (_jsonArray == null) {
                continue;
            }

            int length = _jsonArray.length();
            List<AdPosition> adPositionList = new ArrayList<>();

            for (int i = 0; i < length; i++) {
                JSONObject channelJson = _jsonArray.optJSONObject(i);
                Log.i("apiservice", String.format("channelJson = auPosId =%s, platform = %s, position= %s, limitTime = %d",
                        auPosId, channelJson.opt(KEY_CHANNEL), channelJson.opt(KEY_CHANNEL_POSITION), channelJson.optLong(KEY_LIMIT_TIME)));
                // Missing string fields become empty strings and a missing timeLimit becomes 0,
                // since the opt getters supply defaults.
                String channel = channelJson.optString(KEY_CHANNEL);
                String channelPosId = channelJson.optString(KEY_CHANNEL_POSITION);
                String channelPlacementId = channelJson.optString(KEY_CHANNEL_PLACEMENT_ID);
                long limitTime = channelJson.optLong(KEY_LIMIT_TIME);
                adPositionList.add(new AdPosition(channel, channelPosId, auPosId, channelPlacementId, limitTime));
                String adPosKey = getAdPosKey(adType, auPosId);

                // The meta is rebuilt and stored after every entry around the same growing list,
                // so once the loop ends all three stores hold a meta with every channel of this
                // position in server order.
                AdPositionMeta result = new AdPositionMeta(auPosId, adPositionList);
                positionIdCacheData.put(adPosKey, result);
                positionDataMap.put(auPosId, result);
                AdPosCacheUtil.putAdPositionMeta(adPosKey, result);
            }
        }
    }

    /**
     * 解析广告配置数据
     * @param adInfoJson
     */
    private static final void parseAdInfo(JSONObject adInfoJson) {
        if (adInfoJson == null) {
            return;
        }

        for (String adType : AdTypes.getAdTypes()) {
            parseAd(adType, adInfoJson);
        }
    }

    /**
     * 存储所有平台对应的appid和secret
     * @param channelJson
     */
    private static void  parseChannelsJson(JSONObject channelJson) {
        if (channelJson == null) {
            return;
        }

        // Only the ids from AdPlatforms.getPlatforms are looked up; other keys under "channels"
        // are ignored.
        for (String channel : AdPlatforms.getPlatforms()) {
            JSONObject _jsonObject = channelJson.optJSONObject(channel);
            if (_jsonObject == null) {
                continue;
            }

            String appId = _jsonObject.optString(KEY_CHANNEL_APP_ID);
            String secret = _jsonObject.optString(KEY_CHANNEL_SECRET);

            PlatformData platformData = new PlatformData(channel, appId, secret);

            platformDataMap.put(channel, platformData);
            Log.i("apiservice", "platformData=" + platformData.toString());
        }
    }

    protected static void parseJson(JSONObject data)  {
        // Clearing first means positions absent from the new payload disappear, including from the
        // preference cache.
        resetMapData();
        parseChannelsJson(data.optJSONObject(KEY_CHANNELS));
        parseAdInfo(data.optJSONObject(KEY_AD_INFO));
        // 获取到配置信息后进行sdk的初始化
        SDKInitializeManager.initSDK(platformDataMap);

        StatUtils.statDeviceStartEvent();

        StatHeartManager.getInstance().startHeart();
    }

    private static void resetMapData() {
        AdPosCacheUtil.clearAdPositionMeta();
        positionIdCacheData.clear();
        positionDataMap.clear();
        platformDataMap.clear();
    }

}
