/*
 * Maps China Mobile sign-in result codes into the one-key flow's codes.
 */
package cn.m4399.operate;

/**
 * Result codes of the China Mobile sign-in service as the one-key flow reads them: its success
 * code becomes 0, the code of success everywhere else in the flow.
 */
final class ResultCodes {
    private static final int SUCCESS = 103000;

    private ResultCodes() {
    }

    /**
     * @param unknown the code for an answer without a usable code
     */
    static int normalize(int code, int unknown) {
        if (code == SUCCESS) {
            return 0;
        }
        // 103000 becomes 0, other positive codes pass through unchanged, and 0 or a negative code
        // becomes unknown. So a raw 0 never means success here.
        return code > 0 ? code : unknown;
    }
}
