/*
 * Round-trips strings through DES in CBC mode with PKCS5 padding. encode encrypts the string's
 * bytes and renders them as uppercase hex; decode parses the hex back to bytes and decrypts them.
 * Key and IV are fixed constants shared by both directions, so each inverts the other. String and
 * byte conversions use the platform default charset.
 */
package cn.m4399.operate;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypt/Decrypt
 */
public class Codec {

    private static final String DES_KEY = "DES_KEY_PLACEHOLDER";
    private static final String DES_IV = "12345678";

    public static String decode(String data) {
        // The hex characters' bytes are paired by hexToBytes. Odd-length input throws
        // IllegalArgumentException before any decryption happens.
        return new String(runDes(Cipher.DECRYPT_MODE, hexToBytes(data.getBytes())));
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            // Masking with 0xff keeps negative bytes positive, e.g. -1 becomes 255 and gives "ff".
            // A single digit such as "a" is padded to "0a".
            String s = Integer.toHexString(bytes[i] & 0xff);
            if (s.length() == 1) {
                buf.append('0');
            }
            buf.append(s);
        }
        return buf.toString().toUpperCase(Locale.US);
    }

    private static byte[] runDes(int opmode, byte[] content) {
        try {
            DESKeySpec dks = new DESKeySpec(DES_KEY.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(DES_IV.getBytes());

            cipher.init(opmode, key, iv);
            return cipher.doFinal(content);
        } catch (Exception e) {
            // Any cipher failure returns the input bytes unchanged, so callers get the raw data
            // back instead of an exception.
            e.printStackTrace();
            return content;
        }
    }

    public static String encode(String data) {
        return bytesToHex(runDes(Cipher.ENCRYPT_MODE, data.getBytes()));
    }

    private static byte[] hexToBytes(byte[] s) {
        if (s.length % 2 != 0) {
            throw new IllegalArgumentException();
        }
        byte[] rv = new byte[s.length / 2];
        for (int i = 0; i < s.length; i += 2) {
            String digitStr = new String(s, i, 2);
            try {
                rv[i / 2] = (byte) Integer.parseInt(digitStr, 16);
            } catch (NumberFormatException e) {
                // A non-hex pair is only logged, and its byte is left as 0, so decoding carries
                // on.
                e.printStackTrace();
            }
        }
        return rv;
    }

}
