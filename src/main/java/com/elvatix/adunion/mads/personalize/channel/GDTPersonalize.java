/*
 * Applies the personalized-ad switch to the GlobalSetting SDK, checking by class name first that
 * the SDK is present, so a missing SDK is logged and skipped rather than failing the call.
 */
package com.elvatix.adunion.mads.personalize.channel;

import lib.support.common.util.AdLogger;
import lib.support.common.util.ClassAvailability;

import com.elvatix.adunion.mads.personalize.api.IPersonalizeApi;
import com.qq.e.comm.managers.setting.GlobalSetting;

/**
 * Corresponding platform:
 * GDT personalized mode method: {{@link com.qq.e.comm.managers.setting.GlobalSetting#setPersonalizedState}}
 */
public class GDTPersonalize implements IPersonalizeApi {

    private final static String CLASS_NAME = "com.qq.e.comm.managers.setting.GlobalSetting";

    /**
     * @param isCanUsePersonalAd Whether personalized mode is allowed
     */
    @Override
    public void setPersonalizeEnabled(boolean isCanUsePersonalAd) {
        // This check runs before GlobalSetting is touched, so an absent class ends in a log line
        // and an early return.
        if (ClassAvailability.isClassMissing(GDTPersonalize.CLASS_NAME)) {
            AdLogger.log(new String[]{String.format("can not find the class: %s", CLASS_NAME)});
            return;
        }
        // Allowed becomes state 0 and disallowed becomes state 1, the reverse of the values the
        // TouTiao channel sends.
        GlobalSetting.setPersonalizedState(isCanUsePersonalAd ? 0 : 1);
    }
}
