// A plain stand-in for the China Mobile one-key sign-in SDK (its loading listener), written for this project from its callers; not the vendor's code.
package com.cmic.gen.sdk.view;

import android.content.Context;

import org.json.JSONObject;

/**
 * Shows the app's loading while the auth page gets the token (a), and hides it (b).
 */
public interface f {
    void a(Context context, JSONObject json);

    void b(Context context, JSONObject json);
}
