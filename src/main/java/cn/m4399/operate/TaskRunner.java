/*
 * Runs ProgressTask objects on a fixed-size thread pool. submit wraps each task in a Runnable that
 * calls runTask with the callback, so calling back is left to the task itself. After shutdown,
 * submit drops new tasks without ever calling their callback.
 */
package cn.m4399.operate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池，用于执行后台任务.
 */
public class TaskRunner {
    private final ExecutorService executor;

    public TaskRunner(int nThreads) {
        // nThreads must be at least 1, or newFixedThreadPool throws IllegalArgumentException.
        this.executor = Executors.newFixedThreadPool(nThreads);
    }

    /**
     * 关闭线程池.
     */
    public void shutdown() {
        executor.shutdown();
    }

    /**
     * 往线程池提交您的后台任务.
     *
     * @param task     后台任务
     * @param callback 该任务运行后的结果回调
     * @param <T>      回调关联的 data 对象类型
     */
    public <T> void submit(
            final ProgressTask<T> task, final TaskCallback<T> callback)
    {
        // When the pool is already shut down, the task is not run and callback is never called.
        if (!executor.isShutdown()) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    task.runTask(callback);
                }
            });
        }
    }
}
