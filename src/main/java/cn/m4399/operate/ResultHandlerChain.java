package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The manager of result handler, this is a handler chain.
 */
public class ResultHandlerChain<T> implements ResultDispatcher<T> {

    private final List<ResultHandler<T>> handlers;
    private int index;

    /**
     * @param handlers The handlers.
     */
    public ResultHandlerChain(List<ResultHandler<T>> handlers) {
        this.handlers = handlers;
    }

    /**
     * Dispatch the result to the next result handler.
     *
     * @param result The result need to be dispatched.
     */
    @Override
    public synchronized void dispatch(AlResult<T> result) {
        // Each call advances to the next handler, and a handler continues the chain by calling
        // dispatch on the chain it receives. Past the last handler, calls do nothing.
        if (handlers.size() > index) {
            handlers.get(index++).handle(result, this);
        }
    }

    /**
     * Reset the index of result handlers, and restart dispatch result.
     *
     * @see #dispatch(AlResult)
     */
    public synchronized void restart(AlResult<T> result) {
        // Resetting to zero lets a handler, such as a retry, run the whole chain again from the
        // first handler.
        index = 0;
        dispatch(result);
    }

    /**
     * The builder pattern for creating  {@code ResultHandlerChain}.
     *
     * @param <T> The type of the result.
     */
    public static class Builder<T> {
        private final List<ResultHandler<T>> handlers;

        public Builder() {
            handlers = new ArrayList<>();
        }

        public Builder<T> add(ResultHandler<T> handler) {
            handlers.add(handler);
            return this;
        }

        public ResultHandlerChain<T> build() {
            // Copies the list, so later add calls on the builder do not change chains already
            // built.
            return new ResultHandlerChain<>(new ArrayList<>(handlers));
        }
    }
}
