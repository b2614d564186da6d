/*
 * One link in a chain of result handlers; each step either ends the result or calls next.dispatch
 * with it.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

/**
 * One step of a result handler chain: it handles the result, or passes it on to the next step
 * through the dispatcher.
 */
public interface ResultHandler<T> {
    void handle(AlResult<T> result, ResultDispatcher<T> next);
}
