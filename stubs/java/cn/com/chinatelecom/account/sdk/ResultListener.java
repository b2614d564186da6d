// A plain stand-in for the China Telecom one-key sign-in SDK (its result listener), written for this project from its callers; not the vendor's code.
package cn.com.chinatelecom.account.sdk;

/**
 * An answer as JSON: {"result": code (0 is success), "msg": ..., "data": {...}}.
 */
public interface ResultListener {
    void onResult(String json);
}
