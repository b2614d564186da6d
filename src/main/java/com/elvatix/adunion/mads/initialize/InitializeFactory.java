/*
 * Maps the platform name in PlatformData to the class name of an SDK initializer and creates that
 * initializer by reflection. createApi looks up the class name in sChannelAdMap,
 * createPlatformInstance returns an instance cached per class name in platformCache or builds one,
 * and internalCreate calls the class's no-argument constructor after checking that it implements
 * IInitializeSdkApi. Every exception is caught and logged, so callers get null instead of an
 * exception. The factory is a lazily created singleton reached through the Inner holder class.
 */
package com.elvatix.adunion.mads.initialize;

import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.model.PlatformData;
import com.elvatix.adunion.mads.initialize.api.IInitializeSdkApi;
import com.elvatix.adunion.mads.initialize.channel.GDTInitialize;
import com.elvatix.adunion.mads.initialize.channel.TouTiaoInitialize;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class InitializeFactory {
    private static final String TAG = "InitializeFactory";

    /**
     * Being a WeakHashMap, entries can vanish once their key strings are no longer strongly
     * reachable; the next request for that class name then builds a fresh instance.
     */
    private static Map<String, IInitializeSdkApi> platformCache = new WeakHashMap<>();

    private static Map<String, String> sChannelAdMap = new HashMap<>();

    static {
        sChannelAdMap.put("1", GDTInitialize.class.getName());
        sChannelAdMap.put("5", TouTiaoInitialize.class.getName());
    }

    private InitializeFactory() {
    }

    private static class Inner {
        public static final InitializeFactory INSTANCE = new InitializeFactory();
    }

    public static InitializeFactory getInstance() {
        return Inner.INSTANCE;
    }

    public IInitializeSdkApi createApi(PlatformData platformData) {
        if (platformData == null) {
            return null;
        }
        IInitializeSdkApi api = null;
        try {
            // An unmapped name gives a null class name; Class.forName then throws, the exception
            // is caught below and null is returned after logging.
            String channelClassName = sChannelAdMap.get(platformData.name);
            api = createPlatformInstance(channelClassName);
            AdLogger.log(TAG, "InitializeSDK instantiate success channelClassName = " + channelClassName);
        } catch (Exception e) {
            AdLogger.log(TAG, "InitializeSDK instantiate failed," + e.getMessage());
        }
        return api;
    }

    private IInitializeSdkApi createPlatformInstance(String channelClassName) throws Exception {
        IInitializeSdkApi api;
        if (platformCache.get(channelClassName) == null) {
            api = internalCreate(channelClassName, IInitializeSdkApi.class);
            platformCache.put(channelClassName, api);
        } else {
            api = platformCache.get(channelClassName);
        }
        return api;
    }

    protected IInitializeSdkApi internalCreate(String channelClassName, Class<IInitializeSdkApi> targetApi) throws Exception {
        Class initClass = Class.forName(channelClassName);
        // asSubclass throws ClassCastException when the class does not implement targetApi;
        // setAccessible allows a non-public no-argument constructor to be called.
        Constructor<?> constructor = initClass.asSubclass(targetApi).getDeclaredConstructor();
        constructor.setAccessible(true);
        return (IInitializeSdkApi) constructor.newInstance();
    }
}
