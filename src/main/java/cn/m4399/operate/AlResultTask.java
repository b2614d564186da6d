/*
 * Subclasses give the handler chain. start asks the source for a result and gives it to that
 * chain. Calling start again reloads from the source.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * Loads a result from its source and runs it through a chain of result handlers, from the first
 * one. The chain is built once: a retry starts the task again, and the same handlers (a retry
 * dialog still showing) hear the new result.
 */
public abstract class AlResultTask<T> {
    protected final Activity activity;
    private final ResultSource<T> source;
    private ResultHandlerChain<T> chain;

    protected AlResultTask(Activity activity, ResultSource<T> source) {
        this.activity = activity;
        this.source = source;
    }

    protected abstract ResultHandlerChain<T> buildHandler();

    public void start() {
        // The chain is built lazily and only once, so every later start reuses the same handler
        // objects and any state they hold.
        if (chain == null) {
            chain = buildHandler();
        }
        source.load(new ResultCallback<T>() {
            @Override
            public void onResult(AlResult<T> result) {
                // restart passes each new result to the chain from its first handler, not from
                // where the last result stopped.
                chain.restart(result);
            }
        });
    }
}
