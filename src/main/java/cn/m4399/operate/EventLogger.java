/*
 * Logs the event map at debug level, then passes it to StatReporter to send.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Logger;

import java.util.Map;

/**
 * Logs a one-key event and sends it to the stats server.
 */
public final class EventLogger {
    private EventLogger() {
    }

    public static void log(Map<String, String> event) {
        Logger.debug("one-key event: %s", event);
        StatReporter.report(event);
    }
}
