/*
 * Shares AsyncRequestExecutor's pool and main-thread delivery, but hands back a parsed model
 * instead of the raw response. The body is parsed with parseAs on the pool thread, so the callback
 * does no JSON work.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * Runs a request on a background thread, parses the body into the model there and delivers the
 * model on the main looper; a network failure is delivered with its status code.
 */
public class ModelRequestExecutor {
    public <T extends ResponseParser> void execute(
            final NetworkRequest request, final Class<T> clazz, final ResultCallback<T> callback) {
        AsyncRequestExecutor.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                NetworkResponse response = new SyncRequestExecutor().execute(request);
                int code = response.getStatusCode();
                // Only status 0 reaches parseAs; any other code skips parsing and delivers the
                // code and message with no data.
                AsyncRequestExecutor.deliver(callback, code == 0 ? response.parseAs(clazz)
                        : new AlResult<T>(code, false, response.getMessage()));
            }
        });
    }
}
