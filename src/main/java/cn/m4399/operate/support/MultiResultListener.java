/*
 * Counts the results passed to collect and calls onResult when the count reaches expected. collect
 * is synchronized, so results may arrive from several threads.
 */
package cn.m4399.operate.support;

/**
 * Waits for a number of results and then reports once: code 0 when all succeeded, else the code
 * and message of the first that failed.
 */
public abstract class MultiResultListener {
    private final int expected;
    private int collected;
    private AlResult<?> failure;

    public MultiResultListener(int expected) {
        this.expected = expected;
    }

    public abstract void onResult(int code, String message);

    public synchronized void collect(AlResult<?> result) {
        // Only the first failure is kept; later failures are only counted.
        if (failure == null && !result.success()) {
            failure = result;
        }
        if (++collected == expected) {
            if (failure == null) {
                // On success the message reported is that of the last result collected.
                onResult(0, result.message());
            } else {
                // A failure with code 0 is reported as 1, so 0 always means that all results
                // succeeded.
                onResult(failure.code() == 0 ? 1 : failure.code(), failure.message());
            }
        }
    }
}
