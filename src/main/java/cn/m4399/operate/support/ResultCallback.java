/*
 * Receives the final AlResult of an operation; implementations get both success and failure.
 */
package cn.m4399.operate.support;

public interface ResultCallback<T> {
    void onResult(AlResult<T> result);
}
