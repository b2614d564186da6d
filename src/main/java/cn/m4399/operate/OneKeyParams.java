/*
 * Holds the game's one-key app key; setAppKey stores it as appId, which getAppId returns.
 */
package cn.m4399.operate;

/**
 * The game's key on the one-key service: the service and the game's server know the game by it
 * (the client id of the token exchange).
 */
public class OneKeyParams {
    private String appId;

    public OneKeyParams setAppKey(String appKey) {
        this.appId = appKey;
        return this;
    }

    public String getAppId() {
        return appId;
    }
}
