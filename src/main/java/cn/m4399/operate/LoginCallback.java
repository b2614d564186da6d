/*
 * One callback for each one-key step's code and message.
 */
package cn.m4399.operate;

/**
 * The outcome of a one-key step (init, the support check, a service's pre-login): code 0 means
 * it worked.
 */
public interface LoginCallback {
    void onResult(long code, String message);
}
