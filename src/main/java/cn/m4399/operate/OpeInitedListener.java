/*
 * Told that the SDK's init finished, with no result passed.
 */
package cn.m4399.operate;

public interface OpeInitedListener {
    void onInitFinished();
}
