/*
 * Decides whether a piece of text looks like an activation code.
 */
package cn.m4399.operate;

/**
 * Tells an activation code (CDK) apart from other text: 8 to 32 letters and digits.
 */
public class CdkChecker {

    /**
     * @param text The text, which may be null.
     */
    public static boolean isCdk(String text) {
        // The text is trimmed before matching, so " ABCD1234 " passes, while 7 characters or a "-"
        // fails.
        return text != null && text.trim().matches("[A-Za-z0-9]{8,32}");
    }
}
