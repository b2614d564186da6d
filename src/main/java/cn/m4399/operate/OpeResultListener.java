/*
 * Listener for an SDK call's integer code and message.
 */
package cn.m4399.operate;

/**
 * The result of an SDK call: a code (0 for success) and a message.
 */
public interface OpeResultListener {
    void onResult(int code, String message);
}
