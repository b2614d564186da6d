/*
 * The callback a ResultHandler uses to pass a result on to the next handler in its chain.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

/**
 * Hands a result to the next step of a result handler chain.
 */
public interface ResultDispatcher<T> {
    void dispatch(AlResult<T> result);
}
