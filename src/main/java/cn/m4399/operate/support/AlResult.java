/*
 * Carries the outcome of an SDK operation as an immutable code, success flag, message and optional
 * data, with shared OK and BAD results for callers that need no data. Every constructor ends in
 * the four-argument one. The resource-id forms look the message up through ResUtils, so AppContext
 * must be initialised first. The copying forms keep another result's code, flag and message and
 * swap only its data.
 */
package cn.m4399.operate.support;

/**
 * The outcome of an SDK operation: a code, success, a message for the user and its data.
 */
public class AlResult<T> {
    /** Raw, so that either one serves a callback of any data type. */
    @SuppressWarnings("rawtypes")
    public static final AlResult OK = new AlResult(0, true, "success");
    @SuppressWarnings("rawtypes")
    public static final AlResult BAD = new AlResult(1, false, "failed");

    /** Network failures of a request: no connection, network error, timeout. */
    private static final int NETWORK = 183, NO_CONNECTION = 184, TIMEOUT = 187;

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    public AlResult(int code, boolean success, int messageId) {
        this(code, success, ResUtils.getString(messageId));
    }

    public AlResult(int code, boolean success, int messageId, T data) {
        this(code, success, ResUtils.getString(messageId), data);
    }

    /**
     * Keeps other's code, success and message but attaches new data, which turns a data-less
     * result such as OK into a typed one.
     */
    public AlResult(AlResult<?> other, T data) {
        this(other.code, other.success, other.message, data);
    }

    public AlResult(AlResult<?> other) {
        this(other, null);
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    /**
     * True only for codes 183, 184 or 187, so any other failure, including BAD's code 1, is not a
     * network error.
     */
    public boolean isNetworkError() {
        return code == NETWORK || code == NO_CONNECTION || code == TIMEOUT;
    }

    @Override
    public String toString() {
        return "AlResult{code=" + code + ", success=" + success + ", message=" + message + ", data=" + data + "}";
    }
}
