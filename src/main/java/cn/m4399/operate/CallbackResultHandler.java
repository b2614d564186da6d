/*
 * Runs an AlResultTask whose result passes through a two-step handler chain: a network-error retry
 * handler, then a handler that forwards the result to the caller's ResultCallback. The retry
 * handler's onRetry calls start() again, so a retry re-runs this same task from the beginning.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerNetworkErrorRetry;
import cn.m4399.operate.flavor.ea.utils.handler.preset.RetryCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

public class CallbackResultHandler<T> extends AlResultTask<T> {
    private final ResultCallback<T> callback;

    public CallbackResultHandler(Activity activity, ResultSource<T> source,
                                 ResultCallback<T> callback) {
        super(activity, source);
        this.callback = callback;
    }

    /**
     * The chain of result handlers.
     *
     * @return The chain of result handlers.
     */
    @Override
    protected ResultHandlerChain<T> buildHandler() {
        // The retry handler is added first, so it sees each result before the callback handler
        // does.
        return new ResultHandlerChain.Builder<T>()
                .add(createRetryHandler())
                .add(createCallbackHandler())
                .build();
    }

    protected ResultHandler<T> createCallbackHandler() {
        return new cn.m4399.operate.flavor.ea.utils.handler.preset.CallbackResultHandler<>(
                new ResultCallback<T>() {
                    @Override
                    public void onResult(AlResult<T> result) {
                        callback.onResult(result);
                    }
                });
    }

    protected ResultHandler<T> createRetryHandler() {
        return new AlResultHandlerNetworkErrorRetry<>(activity,
                new RetryCallback() {
                    @Override
                    public void onRetry() {
                        // Restarts the whole task on this instance, using the activity held by the
                        // base class.
                        start();
                    }
                });
    }
}
