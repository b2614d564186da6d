/*
 * Formats each load outcome as one line and passes it to AdLogger, with the caller's tag as the
 * message's first word under the shared log tag.
 */
package lib.support.common.util;

import com.elvatix.adunion.core.model.AdPosition;

/**
 * Logs the outcome of each ad load attempt of a strategy.
 */
public final class AdLoadLogger {
    private AdLoadLogger() {
    }

    public static void log(String tag, String message) {
        AdLogger.log(tag, message);
    }

    public static void logLoadSuccess(String tag, AdPosition position) {
        AdLogger.log(tag, "load success, platform = " + position.platformName + ", position = " + position.positionId);
    }

    /**
     * retryNumber and index are printed as given; with retry 1, index 2 and position "p7" the line
     * reads "load failed, retry = 1, index = 2, platform = …, position = p7, message = …". The
     * position is dereferenced, so it can't be null.
     */
    public static void logLoadFailed(String tag, int retryNumber, int index, AdPosition position, String message) {
        AdLogger.log(tag, "load failed, retry = " + retryNumber + ", index = " + index
                + ", platform = " + position.platformName + ", position = " + position.positionId + ", message = " + message);
    }
}
