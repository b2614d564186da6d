/*
 * Holds the id number and name of the person to verify, and a new order id made for each instance.
 */
package cn.m4399.operate;

import java.util.UUID;

/**
 * Whom to verify: the player's id and the detect parameter the server handed for the check, with
 * a new order number for this verification.
 */
public class FaceVerifyParams {
    public final String idNo;
    public final String idName;
    public final String orderId;

    public FaceVerifyParams(String idNo, String idName) {
        this.idNo = idNo;
        this.idName = idName;
        // A random UUID with its four dashes removed leaves 32 hex characters, so every order id
        // is "fv" plus 32, 34 characters long.
        this.orderId = "fv" + UUID.randomUUID().toString().replace("-", "");
    }
}
