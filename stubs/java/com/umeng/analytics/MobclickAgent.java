// Plain stand-in for the Umeng analytics library, written for this project from its callers; not the vendor's code.
package com.umeng.analytics;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sends nothing: keeps the calls in memory so they can be read back. */
public final class MobclickAgent {

    /**
     * Only AUTO exists here; the real PageMode has more values.
     */
    public enum PageMode { AUTO }

    private static final List<Map.Entry<String, Map<String, Object>>> events =
            new ArrayList<Map.Entry<String, Map<String, Object>>>();
    private static int resumeCount;
    private static int pauseCount;
    private static PageMode pageCollectionMode;

    private MobclickAgent() {
    }

    public static synchronized void onResume(Context context) {
        resumeCount++;
    }

    public static synchronized void onPause(Context context) {
        pauseCount++;
    }

    /** Records the event name with a copy of its map, as the map was at the time of the call. */
    public static synchronized void onEventObject(Context context, String eventId, Map<String, Object> map) {
        Map<String, Object> copy = map == null
                ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, Object>(map));
        events.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, Object>>(eventId, copy));
    }

    public static synchronized void setPageCollectionMode(PageMode mode) {
        pageCollectionMode = mode;
    }

    /** The recorded events, oldest first: key is the event name, value the event's map. */
    public static synchronized List<Map.Entry<String, Map<String, Object>>> getEvents() {
        return new ArrayList<Map.Entry<String, Map<String, Object>>>(events);
    }

    /**
     * This and the other getters are not part of the real agent; they only read back what this
     * stub recorded.
     */
    public static synchronized int getResumeCount() {
        return resumeCount;
    }

    public static synchronized int getPauseCount() {
        return pauseCount;
    }

    public static synchronized PageMode getPageCollectionMode() {
        return pageCollectionMode;
    }
}
