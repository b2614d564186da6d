package lib.support.common.util;

/**
 * A listener counts as valid whenever it is non-null; no other check is made.
 */
public final class ListenerChecker {
    private ListenerChecker() {
    }

    public static boolean isValid(Object listener) {
        return listener != null;
    }
}
