/*
 * Holds display options for the face SDK's pages, printed as FvOptions.
 */
package cn.m4399.operate;

/**
 * How the face SDK's pages look and behave: their language and colours, and whether the check is
 * filmed and spoken.
 */
public class FaceVerifyDefaultCallback {
    public String language = "zh-cn";
    public String colorMode = "white";
    /**
     * Both flags are false unless set, so by default the check is neither filmed nor spoken.
     */
    public boolean videoUpload;
    public boolean playVoice;

    @Override
    public String toString() {
        return "FvOptions{language=" + language + ", colorMode=" + colorMode + ", videoUpload=" + videoUpload
                + ", playVoice=" + playVoice + "}";
    }
}
