/*
 * Groups the AES key and IV names as public, non-final static strings that any code can reassign.
 */
package cn.m4399.operate;

public class CryptoConfig {
    public static final class AesKeys {
        public static String aesKey = "aes_key";
        public static String aesIv = "aes_iv";
    }
}
