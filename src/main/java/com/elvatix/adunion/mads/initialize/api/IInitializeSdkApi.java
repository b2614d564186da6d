/*
 * Initialises one platform's SDK with the app id and secret in PlatformData.
 */
package com.elvatix.adunion.mads.initialize.api;

import android.content.Context;

import com.elvatix.adunion.core.model.PlatformData;

public interface IInitializeSdkApi {
    void init(Context context, PlatformData platformData);
}
