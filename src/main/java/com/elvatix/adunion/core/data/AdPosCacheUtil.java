/*
 * Stores AdPositionMeta objects in the "adpos" PrefsStore under keys built as adType_auPosId. It
 * is the fallback when the in-memory map has no entry, and it is wiped whenever a new config is
 * parsed.
 */
package com.elvatix.adunion.core.data;

import lib.support.common.prefs.PrefsEditor;
import lib.support.common.prefs.PrefsStore;

import com.elvatix.adunion.core.model.AdPositionMeta;

/**
 * 缓存广告位对象
 */
class AdPosCacheUtil {
    private static final String SP_ID = "adpos";

    private AdPosCacheUtil() {
    }

    /**
     * 返回对应广告位的缓存数据
     *
     * @param adPosKey 缓存key
     * @return AdPositionMeta
     */
    @SuppressWarnings("unchecked")
    public static AdPositionMeta getAdPositionMeta(String adPosKey) {
        // Returns null when nothing was stored under the key.
        return (AdPositionMeta) PrefsStore.get(SP_ID).get(adPosKey, null);
    }


    /**
     * 缓存广告位数据
     * @param adPosKey 缓存key
     * @param adPositionMeta 广告位AdPositionMeta
     */
    public static void putAdPositionMeta(final String adPosKey, AdPositionMeta adPositionMeta) {
        // Null metas are never written, so a key is either absent or holds a real meta.
        if (adPositionMeta == null) { // 不应该出现这种情况的
            return;
        }

        final PrefsEditor prefsEditor = PrefsStore.get(SP_ID).edit();
        prefsEditor.put(adPosKey, adPositionMeta);
        prefsEditor.apply();
    }

    /**
     * 清除广告位的缓存
     */
    public static  void clearAdPositionMeta() {
        final PrefsEditor prefsEditor = PrefsStore.get(SP_ID).edit();
        prefsEditor.clear();
        prefsEditor.apply();
    }
}
