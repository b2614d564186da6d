/*
 * Runs a result task whose outcome passes through a handler chain built in a fixed order. The
 * order is a network-error retry handler, then a general failure retry handler, then a handler
 * that forwards the result to the caller's callback. Both retry handlers restart the whole task
 * via start(). Each handler comes from a protected factory method, so a subclass can swap one.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerFailureRetry;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerNetworkErrorRetry;
import cn.m4399.operate.flavor.ea.utils.handler.preset.CallbackResultHandler;
import cn.m4399.operate.flavor.ea.utils.handler.preset.RetryCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

public class RetryableResultTask<T> extends AlResultTask<T> {
    private final ResultCallback<T> callback;

    public RetryableResultTask(Activity activity, ResultSource<T> source, ResultCallback<T> callback) {
        super(activity, source);
        this.callback = callback;
    }

    @Override
    protected ResultHandlerChain<T> buildHandler() {
        return new ResultHandlerChain.Builder<T>()
                .add(createNetworkRetryHandler())
                .add(createRetryHandler())
                .add(createCallbackHandler())
                .build();
    }

    protected ResultHandler<T> createCallbackHandler() {
        return new CallbackResultHandler<T>(new ResultCallback<T>() {
            @Override
            public void onResult(AlResult<T> result) {
                // Forwards to the callback given at construction, so that callback sees whatever
                // result reaches this handler.
                callback.onResult(result);
            }
        });
    }

    protected ResultHandler<T> createRetryHandler() {
        return new AlResultHandlerFailureRetry<T>(activity, new RetryCallback() {
            @Override
            public void onRetry() {
                // Restarts this same task rather than a new one, so the caller's callback stays
                // attached across retries.
                RetryableResultTask.this.start();
            }
        });
    }

    protected ResultHandler<T> createNetworkRetryHandler() {
        return new AlResultHandlerNetworkErrorRetry<T>(activity, new RetryCallback() {
            @Override
            public void onRetry() {
                // Same restart path as the failure retry, triggered by the network-error handler.
                RetryableResultTask.this.start();
            }
        });
    }
}
