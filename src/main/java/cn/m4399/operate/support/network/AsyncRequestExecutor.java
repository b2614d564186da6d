/*
 * Moves the blocking SyncRequestExecutor call off the caller's thread onto a shared pool, and
 * posts the wrapped result back so the callback always runs on the main thread.
 */
package cn.m4399.operate.support.network;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a request on a background thread and delivers its result on the main looper: the code is
 * the response's status code, a success when 0, and the data is the response.
 */
public class AsyncRequestExecutor {
    /**
     * Shared with ModelRequestExecutor; a cached pool adds threads as needed, so concurrent
     * requests don't wait on each other.
     */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public void execute(final NetworkRequest request, final ResultCallback<NetworkResponse> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                NetworkResponse response = new SyncRequestExecutor().execute(request);
                int code = response.getStatusCode();
                // Success means exactly status code 0, and the response is attached even on
                // failure, so its body and HTTP status stay readable.
                deliver(callback, new AlResult<>(code, code == 0, response.getMessage(), response));
            }
        });
    }

    static <T> void deliver(final ResultCallback<T> callback, final AlResult<T> result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
