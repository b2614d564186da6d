/*
 * Turns texts into the form the pay server signs: encode URL-encodes one text in UTF-8, and join
 * concatenates values in order, so a caller can encode each part and then join them.
 */
package cn.m4399.operate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Texts as the pay server signs and reads them: URL-encoded in UTF-8, and joined.
 */
public final class SignEncoder {
    private SignEncoder() {
    }

    public static String encode(CharSequence text) {
        if (text == null) {
            return "";
        }
        try {
            // URLEncoder uses form encoding, where a space becomes + and & becomes %26, so "a b&c"
            // turns into "a+b%26c".
            return URLEncoder.encode(text.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.toString();
        }
    }

    /**
     * The values one after the other, null as empty.
     */
    public static String join(Object[] values) {
        StringBuilder joined = new StringBuilder();
        for (Object value : values) {
            if (value != null) {
                joined.append(value);
            }
        }
        return joined.toString();
    }
}
