/*
 * Produces a result asynchronously each time load is called.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.ResultCallback;

/**
 * The work of a result task: it produces one result each time it is loaded.
 */
public interface ResultSource<T> {
    void load(ResultCallback<T> callback);
}
