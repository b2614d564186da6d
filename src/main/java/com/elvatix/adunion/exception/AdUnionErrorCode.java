/*
 * Holds the fixed message texts that the ad union reports to listeners, plus static helpers that
 * format some of them with an error code, a wait time, or a platform or class name. The helpers
 * only build strings and keep no state of their own.
 */
package com.elvatix.adunion.exception;

import android.annotation.SuppressLint;

import com.elvatix.adunion.core.constant.AdPlatforms;

public class AdUnionErrorCode {

    // ad platform error message
    public static final String AD_SDK_PLATFORM_EMPTY = "platformData = null";
    public static final String POSITION_NO_AD = "no ad filling";
    public static final String AD_SDK_CLASS_NOT_FOUND = "can not find the class: %s";
    public static final String NO_PLATFORM_FOUND = "Not found the target ad platform";

    // ad union error message
    public static final String AD_SPLASH = "Splash";
    public static final String AD_REWARD_VIDEO = "Reward Video";
    public static final String AD_FULL_SCREEN_VIDEO = "Full Screen Video";
    public static final String AD_BANNER = "Banner";
    public static final String AD_INTERSTITIAL = "Interstitial";
    public static final String AD_NATIVE = "Native";
    public static final String AD_REQUEST_TOO_FREQUENT = "Ad requests are too frequent. " +
            "Please wait %d seconds before requesting";
    public static final String AD_SDK_NOT_INIT = "Mob4399 SDK need initialization first";
    public static final String AD_ENV_QUIT = "当前处于配置环境，无法播放广告";
    public static final String AD_NOT_READY = "AD not ready now!";
    /**
     * The leading space lets getAdLoadFailedMessage append this straight after the ad type name,
     * giving for example "Banner ad load failed, error code = 3, message = timeout".
     */
    public static final String AD_LOAD_FAILED_FORMMAT = " ad load failed, error code = %d, message = %s";
    public static final String AD_LOAD_FAILED_NOT_CODE_FORMMAT = " ad load failed, message = %s";
    public static final String AD_HAS_EXPIRED = "AD has expired";
    public static final String AD_ONLY_DISPLAY_ONCE = "AD can only be displayed once!";
    public static final String NO_CONTEXT = "The context cannot be null";
    public static final String NO_PARAMETER = "The parameter cannot be null";
    public static final String NO_AD = "Can not load ad,please check the posId is correct";
    public static final String ACTIVITY_IS_NULL = "Activity is null";
    public static final String NO_APP_ID = "The AppId cannot be empty";

    /**
     * -1 marks "no code". With errorCode 3 and errorMsg "timeout" this returns "Banner ad load
     * failed, error code = 3, message = timeout". With -1 the code part is dropped, giving "Banner
     * ad load failed, message = timeout", so a real code of -1 is printed without its number.
     */
    public static String getAdLoadFailedMessage(String adTypeName, int errorCode, String errorMsg) {
        String builder = new StringBuilder(adTypeName).append(
                (errorCode != -1 ?
                        String.format(AD_LOAD_FAILED_FORMMAT, errorCode, errorMsg)
                        :
                        String.format(AD_LOAD_FAILED_NOT_CODE_FORMMAT, errorMsg))).toString();
        return builder;
    }

    /**
     * Passes the -1 marker, so the result always takes the form without an error code.
     */
    public static String getAdLoadFailedMessage(String adTypeName, String errorMsg) {
        return getAdLoadFailedMessage(adTypeName, -1, errorMsg);
    }

    /**
     * Produces the same text as AD_REQUEST_TOO_FREQUENT with the wait filled in through %d. A
     * timeout of 30 gives "Please wait 30 seconds before requesting".
     */
    public static String getAdLoadTooFrequent(long timeout) {
        return String.format("Ad requests are too frequent. " +
                "Please wait %d seconds before requesting", timeout);
    }

    /**
     * Gives the same message as getAdLoadTooFrequent but for an int interval. The lint suppression
     * covers String.format being called without an explicit Locale, so the default locale formats
     * the number.
     */
    @SuppressLint("DefaultLocale")
    public static String getAdRequestTooFrequent(int checkInterval) {
        return String.format("Ad requests are too frequent. " +
                "Please wait %d seconds before requesting", checkInterval);
    }

    /**
     * The platform key is resolved through AdPlatforms.getPlatformName before it is appended,
     * rather than being shown as the raw key.
     */
    public static String getNoPlatformFound(String platformName) {
        return "Can not find target platform sdk. The target platform is "
                + AdPlatforms.getPlatformName(platformName);
    }

    /**
     * Reports a missing platform class, not a missing ad fill.
     */
    public static String getPlatformClassMissing(String className) {
        return "Can not find target platform sdk. The class name is " + className;
    }
}
