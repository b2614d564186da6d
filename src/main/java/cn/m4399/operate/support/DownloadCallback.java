/*
 * Empty default callbacks for a download; subclasses override only the steps they need.
 */
package cn.m4399.operate.support;

/**
 * Follows a download: it starts, reports bytes done and total, and ends with its result. Each
 * step may be left as it is.
 */
public abstract class DownloadCallback<T> {

    public void onStart() {
    }

    public void onProgress(long... values) {
    }

    public void onResult(AlResult<T> result) {
    }
}
