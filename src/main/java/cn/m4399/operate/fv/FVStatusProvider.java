/*
 * Key names the verification state, and Type maps the situation to the number the server expects:
 * login 1, play 2, pay 3. query sends both, with ActivityTracker's device id and the signed-in
 * user's state, and parses the reply into FvPopupData.
 */
package cn.m4399.operate.fv;

import android.content.DialogInterface;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * Loads the popup the server shows for a face verification's state (Key) in a situation (Type).
 */
public class FVStatusProvider {
    private static final String STATUS_URL = "https://m.api.example/openapiv2/faceVerify-popup.html";

    /**
     * The state of the verification the popup tells of.
     */
    public enum Key {
        maintain, success, limit, fail
    }

    /**
     * Where the verification was asked for: at login, while playing, or before a payment.
     */
    public enum Type {
        login(1), play(2), pay(3);

        /**
         * Sent as the type body parameter in decimal; for example, Type.pay.type is 3 and goes out
         * as "3".
         */
        public final int type;

        Type(int type) {
            this.type = type;
        }
    }

    /**
     * The loaded popup replaces the dialog it was asked from: that dialog is dismissed and the
     * callback gets the popup. A failed load only shows its message and leaves the dialog as it is;
     * the callback is not called.
     */
    public static void query(final DialogInterface dialog, String key, int type,
                             final ResultCallback<FvPopupData> callback) {
        ActivityTracker tracker = ActivityTracker.getInstance();
        // The key goes out as given and the user's state is read from ActivityTracker at call
        // time, not when the reply comes back.
        NetworkRequest.post().url(STATUS_URL)
                .addBodyParam("device", tracker.deviceId())
                .addBodyParam("state", tracker.getUser().state)
                .addBodyParam("key", key)
                .addBodyParam("type", String.valueOf(type))
                .execute(FvPopupData.class, new ResultCallback<FvPopupData>() {
                    @Override
                    public void onResult(AlResult<FvPopupData> result) {
                        if (!result.success()) {
                            Toaster.show(result.message());
                            return;
                        }
                        // A null dialog is allowed: nothing is dismissed and the callback still
                        // gets the popup.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Reached only on success; on a failed load the callback never hears of
                        // the request.
                        callback.onResult(result);
                    }
                });
    }
}
