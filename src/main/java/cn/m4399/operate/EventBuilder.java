/*
 * Collects the fields of one event as strings in a map through chained setters, for EventLogger to
 * log and send. Every setter goes through put, so a value set twice under one key keeps only the
 * last.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of a one-key event for EventLogger: what happened, its result, and which game and
 * operator service it concerns.
 */
public class EventBuilder {
    private final Map<String, String> event = new HashMap<>();

    public EventBuilder setAction(String action) {
        return put("action", action);
    }

    public EventBuilder setResult(AlResult<?> result) {
        // Both code and message come from the result, so the result must not be null.
        put("code", result.code());
        return put("message", result.message());
    }

    public EventBuilder setAppInfo(String appId, String appKey, String channel, String sessionKey) {
        put("appId", appId);
        put("appKey", appKey);
        put("channel", channel);
        return put("sessionKey", sessionKey);
    }

    /**
     * The operator service's sdk: its name and version, the SIM's MNC and the game's id there.
     */
    public EventBuilder setSdk(String name, String version, String mnc, String appId) {
        put("sdk", name);
        put("sdkVersion", version);
        put("mnc", mnc);
        return put("sdkAppId", appId);
    }

    public EventBuilder put(String key, Object value) {
        // String.valueOf turns a null value into the text "null", so every key that is put carries
        // a string.
        event.put(key, String.valueOf(value));
        return this;
    }

    public Map<String, String> build() {
        // Returns the builder's own map, not a copy, so later puts also change a map already
        // built.
        return event;
    }
}
