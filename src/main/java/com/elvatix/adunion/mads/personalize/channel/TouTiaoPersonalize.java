/*
 * Applies the personalized-ad switch to TTAdSdk by building a one-entry JSON array that names
 * personal_ads_type with the chosen value, wrapping it in a TTAdConfig and passing it to
 * updateAdConfig. As in the GDT channel, a class-name check comes first, so a missing SDK is
 * logged and skipped.
 */
package com.elvatix.adunion.mads.personalize.channel;

import lib.support.common.util.AdLogger;
import lib.support.common.util.ClassAvailability;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.elvatix.adunion.mads.personalize.api.IPersonalizeApi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Corresponding platform:
 * 头条: {@link TTAdSdk#updateAdConfig(TTAdConfig)}
 */
public class TouTiaoPersonalize implements IPersonalizeApi {

    private static final String CLASS_NAME = "com.bytedance.sdk.openadsdk.TTAdSdk";

    /**
     * For value "1" this returns [{"name":"personal_ads_type","value":"1"}]; on any exception the
     * stack trace is printed and an empty string is returned instead.
     */
    private String getData(String value) {
        try {
            JSONObject data = new JSONObject();
            data.put("name", "personal_ads_type");
            data.put("value", value);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(data);
            return jsonArray.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    private void updatePersonalData(int openPersonalAd) {
        // The int becomes its decimal string, so 1 is sent as "1" in the JSON value.
        TTAdConfig config = new TTAdConfig.Builder().data(getData(String.valueOf(openPersonalAd))).build();
        TTAdSdk.updateAdConfig(config);
    }

    /**
     * @param isCanUsePersonalAd Whether personalized mode is allowed
     */
    @Override
    public void setPersonalizeEnabled(boolean isCanUsePersonalAd) {
        if (ClassAvailability.isClassMissing(CLASS_NAME)) {
            AdLogger.log(new String[]{String.format("can not find the class: %s", CLASS_NAME)});
            return;
        }
        // Allowed sends 1 and disallowed sends 0.
        updatePersonalData(isCanUsePersonalAd ? 1 : 0);
    }
}
