/*
 * A terminal chain step that hands every result, success or failure, to a ResultCallback. It never
 * calls next, so any handler placed after it is never reached.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import cn.m4399.operate.ResultDispatcher;
import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

public class CallbackResultHandler<T> implements ResultHandler<T> {
    private final ResultCallback<T> callback;

    public CallbackResultHandler(ResultCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void handle(AlResult<T> result, ResultDispatcher<T> next) {
        callback.onResult(result);
    }
}
