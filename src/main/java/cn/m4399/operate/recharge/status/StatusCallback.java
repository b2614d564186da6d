/*
 * One callback, which StatusFragment implements to replace itself with a freshly built page.
 */
package cn.m4399.operate.recharge.status;

/**
 * Told when the recharge's status changed, so the status page is built again.
 */
public interface StatusCallback {
    void onStatusChanged();
}
