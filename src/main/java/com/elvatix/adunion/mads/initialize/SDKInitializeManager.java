/*
 * Starts every platform SDK the config lists, each through its own initializer.
 */
package com.elvatix.adunion.mads.initialize;

import com.elvatix.adunion.core.SDKConfiguration;
import com.elvatix.adunion.core.model.PlatformData;
import com.elvatix.adunion.mads.initialize.api.IInitializeSdkApi;

import java.util.Map;

/**
 * Initialises the SDK of each platform the config names, through its channel.
 */
public final class SDKInitializeManager {
    private SDKInitializeManager() {
    }

    /**
     * The factory maps each PlatformData to its platform's initializer; a null result is skipped
     * so the remaining platforms still start. The map's iteration order sets the init order, an
     * empty map does nothing, and every init gets SDKConfiguration's application context.
     */
    public static void initSDK(Map<String, PlatformData> platforms) {
        for (PlatformData platformData : platforms.values()) {
            IInitializeSdkApi api = InitializeFactory.getInstance().createApi(platformData);
            if (api != null) {
                api.init(SDKConfiguration.getApplicationContext(), platformData);
            }
        }
    }
}
