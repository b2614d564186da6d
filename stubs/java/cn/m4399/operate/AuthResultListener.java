// A plain stand-in for the China Mobile one-key sign-in SDK's token listener (the project's code names it in its own package), written for this project from its callers; not the vendor's code.
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The answer of a pre-login or an auth: resultCode "103000" is success.
 */
public interface AuthResultListener {
    void onAuthResult(int requestCode, JSONObject result);
}
