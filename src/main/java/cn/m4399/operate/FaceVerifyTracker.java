/*
 * Tracks one verification through its steps with a single flag and debug logs. The flag is set
 * when the order is made and cleared on the first failed check, incomplete argument fetch or
 * failed sign-in, and always at the end.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;

/**
 * Follows a verification from its order to its end; verified is set while one is under way, so a
 * second one is refused meanwhile.
 */
class FaceVerifyTracker {
    /**
     * True from order creation until the verification fails or ends.
     */
    boolean verified;

    void onOrderCreated(FaceVerifyParams params) {
        verified = true;
        Logger.debug("FaceVerify: order %s created", params.orderId);
    }

    void onCheckStart() {
        Logger.debug("FaceVerify: checking preconditions");
    }

    void onCheckEnd(AlResult<Void> result) {
        if (!result.success()) {
            verified = false;
        }
    }

    void onFetchStart() {
        Logger.debug("FaceVerify: fetching arguments");
    }

    /**
     * Only complete arguments (code 200) go on to the face SDK; anything else ends the verification.
     */
    void onFetchEnd(AlResult<FaceVerifyArgs> result) {
        Logger.debug("FaceVerify: arguments fetched: %s", result);
        // All three conditions must hold to keep going, e.g. code 200 with null data still ends
        // the verification.
        if (result.code() != 200 || result.data() == null || !result.data().isComplete()) {
            verified = false;
        }
    }

    void onInit() {
        Logger.debug("FaceVerify: starting the face SDK");
    }

    void onLogin(FaceVerifyArgs args, FaceVerifyResult result) {
        // Compared by identity, so only FaceVerifyResult.LOGIN_SUCCESS itself keeps the
        // verification going.
        if (result != FaceVerifyResult.LOGIN_SUCCESS) {
            verified = false;
        }
    }

    void onFaceVerifyStart(Activity activity) {
        Logger.debug("FaceVerify: checking the face on %s", activity);
    }

    void onVerifyEnd(FaceVerifyArgs args, FaceVerifyResult result) {
        // Cleared whatever the result, so a new verification may start; args must not be null, as
        // its agreementNo is logged.
        verified = false;
        Logger.debug("FaceVerify: order %s ended: %s", args.agreementNo, result);
    }
}
