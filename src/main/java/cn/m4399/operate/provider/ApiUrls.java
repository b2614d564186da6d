/*
 * Holds the pay server's two endpoint urls and two static helpers for its requests, neither
 * keeping any state. encrypt turns a value into AES ciphertext in Base64. sign returns a
 * key-sorted copy of the params with a signature added.
 */
package cn.m4399.operate.provider;

import android.util.Base64;

import cn.m4399.operate.FileHasher;
import cn.m4399.operate.support.Logger;

import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The pay server's endpoints; each takes an "ac" field that names the action.
 */
public final class ApiUrls {
    /**
     * The player's pay data: config, balance, options, coupons, order status.
     */
    public static final String PAY = "https://pay.example/openapiv2/pay.html";
    /**
     * Orders: submitting one, and its captcha.
     */
    public static final String RECHARGE = "https://pay.example/openapiv2/recharge.html";

    private ApiUrls() {
    }

    /**
     * The value encrypted with the key (AES, the key's bytes), in Base64; empty when the key
     * cannot encrypt (it must be 16, 24 or 32 bytes), so nothing is sent in the clear.
     */
    public static String encrypt(String key, String value) {
        try {
            // Any failure below lands in the catch, including a null key or value or a key length
            // that AES rejects.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
            // NO_WRAP keeps the Base64 on one line, with no newlines inside a request field.
            return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.warn("Cannot encrypt with this key: %s", e);
            return "";
        }
    }

    /**
     * The params, in key order, with "sign" added: the md5 of the url, each param as key=value&
     * and the app key.
     */
    public static Map<String, String> sign(String url, Map<String, String> params, String appKey) {
        // The TreeMap sorts keys, so the signature doesn't depend on the caller's map order, and
        // copying leaves the caller's map untouched. For example, url U, params b=2 and a=1 and
        // app key K hash the text Ua=1&b=2&K.
        Map<String, String> signed = new TreeMap<>(params);
        StringBuilder text = new StringBuilder(url);
        for (Map.Entry<String, String> param : signed.entrySet()) {
            text.append(param.getKey()).append('=').append(param.getValue()).append('&');
        }
        signed.put("sign", FileHasher.hash(text.append(appKey).toString()));
        return signed;
    }
}
