/*
 * Polls an order's status on a background thread and hands one answer back on the main thread.
 * start() takes a Callable from createTask() and runs it on a shared pool up to TRIES times, two
 * seconds apart. The first result that isFinal accepts is posted through deliver; if none comes,
 * queryResult() is posted instead. retriesLeft and the volatile stopped flag are the state the
 * worker shares with other threads.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks the pay server for an order's status every few seconds until it settles or the tries run
 * out; the callback gets the settled status, or queryResult() when the tries ran out, once, on the
 * main looper.
 */
public abstract class InquiryTask {
    static final AlResult<Void> PROCESSING_RESULT = new AlResult<>(2, true,
            ResUtils.stringId("m4399_ope_pay_status_processing_details"));
    /**
     * Shared by all inquiries. One unsettled inquiry holds a thread for about ten seconds: five
     * calls, each followed by a two-second sleep.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final int TRIES = 5;
    private static final long INTERVAL_MS = 2000;

    protected String inquiryUrl;
    /**
     * Ends at -1 after five unsettled tries: getAndDecrement returns 5 down to 1 for the tries,
     * then returns 0, which stops the loop and leaves -1.
     */
    protected final AtomicInteger retriesLeft = new AtomicInteger(TRIES);
    private final ResultCallback<Void> callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean stopped;

    protected InquiryTask(ResultCallback<Void> callback) {
        this.callback = callback;
    }

    protected abstract Callable<AlResult<Void>> createTask();

    /**
     * The result to give when no inquiry settled the order.
     */
    protected abstract AlResult<Void> queryResult();

    /**
     * Success and failure are final; processing (code 2) and network trouble are not.
     */
    protected boolean isFinal(AlResult<Void> status) {
        return status.code() == 0 || status.code() == 3;
    }

    public void start() {
        final Callable<AlResult<Void>> task = createTask();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                AlResult<Void> result = null;
                // stop() is only seen here and before the timeout result, so a call already
                // running can still deliver a final result.
                while (!stopped && retriesLeft.getAndDecrement() > 0) {
                    try {
                        result = task.call();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                    if (result != null && isFinal(result)) {
                        deliver(result);
                        return;
                    }
                    try {
                        Thread.sleep(INTERVAL_MS);
                    } catch (InterruptedException e) {
                        // An interrupt ends the inquiry without any callback.
                        return;
                    }
                }
                if (!stopped) {
                    deliver(queryResult());
                }
            }
        });
    }

    public void stop() {
        stopped = true;
    }

    private void deliver(final AlResult<Void> result) {
        // Posting to the main looper makes the callback run on the main thread, whichever pool
        // thread found the result.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{inquiryUrl='" + inquiryUrl + "', retriesLeft=" + retriesLeft + "}";
    }
}
