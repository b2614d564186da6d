/*
 * A process-wide flag, guarded by the class lock, that lets only one payment run at a time.
 */
package cn.m4399.operate;

/**
 * The payment in progress: one at a time, so a second tap on pay while one runs does nothing.
 */
final class PayFlow {
    private static boolean running;

    private PayFlow() {
    }

    /**
     * @return false when a payment runs already.
     */
    static synchronized boolean begin() {
        if (running) {
            return false;
        }
        // The check and the set happen under the same lock, so two quick calls cannot both get
        // true.
        running = true;
        return true;
    }

    static synchronized void end() {
        // Each begin that returned true needs a matching end, or every later begin keeps returning
        // false.
        running = false;
    }
}
