/*
 * Callback for a TaskRunner task: onStart first, then progress values, then either onSuccess or
 * onError.
 */
package cn.m4399.operate;

/**
 * Hears a background task of a TaskRunner on the main thread: its start, its progress from 0 to
 * 1, then its result or its error.
 */
public interface TaskCallback<T> {
    void onStart();

    void onProgress(float progress);

    void onSuccess(T result);

    void onError(Throwable e);
}
