/*
 * isConfigEnvironment compares SDKConfiguration.getEnv() with CONFIG_ENV; equals is called on the
 * constant, so a null env just gives false.
 */
package lib.support.common.util;

import android.content.Context;

import com.elvatix.adunion.core.SDKConfiguration;

/**
 * The config environment is the env the server picks for a device that is setting up ad
 * positions; no ad is played there.
 */
public final class ConfigEnvChecker {
    public static final String CONFIG_ENV = "config";

    private ConfigEnvChecker() {
    }

    public static boolean isConfigEnvironment(Context context) {
        return CONFIG_ENV.equals(SDKConfiguration.getEnv());
    }
}
