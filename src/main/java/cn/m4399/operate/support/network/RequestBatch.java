/*
 * Runs a set of model requests together and calls one callback after all have answered. Each added
 * request keeps its own listener. On execute every request is started and reports success or
 * failure to a shared CompletionCounter, which fires the batch callback when its count reaches
 * zero.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class RequestBatch {
    List<TypedRequest<?>> requests;
    CompletionCounter counter;

    public RequestBatch() {
        requests = new ArrayList<>();
    }

    public <T extends ResponseParser> RequestBatch add(
            NetworkRequest request, Class<T> responseType, final ResultCallback<T> listener) {

        requests.add(new TypedRequest<>(request, responseType, listener));
        return this;
    }

    public void execute(Callable<Boolean> callback) {
        // With no requests the counter starts at zero and is never called, so the callback never
        // runs.
        int total = requests.size();
        CompletionCounter counter = new CompletionCounter(total, callback);

        for (int i = 0; i < total; i++) {
            requests.get(i).execute(counter);
        }
    }

    public static class CompletionCounter {
        final Callable<Boolean> callback;
        int remaining;
        /**
         * Failed results are counted here; the batch callback itself takes no arguments.
         */
        int failures;

        public CompletionCounter(int count, Callable<Boolean> callback) {
            remaining = count;
            this.callback = callback;
        }

        void onResult(boolean result) {
            remaining--;
            if (!result) {
                failures++;
            }
            // Only the result that brings the count to zero triggers the callback; its return
            // value is ignored and any exception is printed.
            if (remaining == 0) {
                try {
                    callback.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static class TypedRequest<T extends ResponseParser> {
        NetworkRequest request;
        Class<T> type;
        ResultCallback<T> listener;

        public TypedRequest(NetworkRequest request, Class<T> type, ResultCallback<T> listener) {
            this.request = request;
            this.type = type;
            this.listener = listener;
        }

        public void execute(final CompletionCounter counter) {
            request.execute(type, new ResultCallback<T>() {
                @Override
                public void onResult(AlResult<T> result) {
                    // The request's own listener runs before the batch count is updated.
                    listener.onResult(result);
                    counter.onResult(result.success());
                }
            });
        }
    }
}
