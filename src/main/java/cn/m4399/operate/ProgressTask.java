/*
 * Base class for a task that runs doWork on whichever thread calls runTask and posts every
 * callback to the main looper. The posting order is onStart, onProgress(0), each progress update,
 * then onProgress(1) with onSuccess, or onError for any Throwable thrown by doWork. execute hands
 * the task and callback to a TaskRunner, which decides when runTask is called.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

public abstract class ProgressTask<T> {
    protected interface ProgressCallback {
        void onProgress(float percentage);
    }

    final private Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract T doWork(ProgressCallback callback);

    public void execute(TaskRunner runner, final TaskCallback<T> cb) {
        runner.submit(this, cb);
    }

    final void runTask(final TaskCallback<T> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                callback.onProgress(0);
            }
        });
        try {
            final T result = doWork(new ProgressCallback() {
                @Override
                public void onProgress(final float progress) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(progress);
                        }
                    });
                }
            });

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(1);
                    callback.onSuccess(result);
                }
            });
        } catch (final Throwable e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e);
                }
            });
        }
    }
}
