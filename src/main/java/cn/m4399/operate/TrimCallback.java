/*
 * Receives a video trim's start, its progress and its end, with the result and the output path.
 */
package cn.m4399.operate;

/**
 * Follows a trim of a video by {@link VideoTrimmer}.
 */
public interface TrimCallback {
    void onStart();

    /**
     * @param progress From 0 to 1.
     */
    void onProgress(float progress);

    void onFinish(boolean ok, String outputPath);
}
