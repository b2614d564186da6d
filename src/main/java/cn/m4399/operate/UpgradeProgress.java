/*
 * Base callback for one upgrade step, typed by its result data. Only onStart and onFinished must
 * be implemented, because onProgress does nothing by default.
 */
package cn.m4399.operate;

/**
 * Follows an upgrade step: it starts, may report progress, and finishes with a code, a message
 * and its data. All calls come on the main thread.
 */
public abstract class UpgradeProgress<T> {

    public abstract void onStart();

    /**
     * Bytes done and total while downloading; a single state while installing (4 merging the
     * patch, 5 handed to the installer).
     */
    public void onProgress(long... values) {
    }

    public abstract void onFinished(int code, String message, T data);
}
