/*
 * Holds one platform's credentials, as SDKInitializeManager passes them to that platform's init;
 * toString leaves out the secret, so logging an instance never prints it.
 */
package com.elvatix.adunion.core.model;

/**
 * A platform's app id and secret for this media.
 */
public class PlatformData {
    public final String name;
    public final String appId;
    public final String secret;

    public PlatformData(String name, String appId, String secret) {
        this.name = name;
        this.appId = appId;
        this.secret = secret;
    }

    @Override
    public String toString() {
        return "PlatformData{name=" + name + ", appId=" + appId + "}";
    }
}
