// A plain stand-in for the China Mobile one-key sign-in SDK (its auth page start listener), written for this project from its callers; not the vendor's code.
package com.cmic.gen.sdk.view;

import org.json.JSONObject;

/**
 * Told whether the auth page started: code "200087" when it did.
 */
public interface g {
    void a(String resultCode, JSONObject result);
}
