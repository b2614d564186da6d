/*
 * Receives the end of a face verification as a code, a message and an order number.
 */
package cn.m4399.operate;

/**
 * The end of a face verification: code 200 passed, 201 passed before (no check needed), 184 no
 * network, anything else failed; with a message and the verification's order number, when there
 * is one.
 */
public interface FaceVerifyCallback {
    void onVerifyResult(int code, String message, String orderId);
}
