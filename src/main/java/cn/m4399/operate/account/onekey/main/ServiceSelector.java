/*
 * Keeps the one current LoginImpl and chooses it per call from the carrier reported by
 * MNC.current() and the service type the config gives for that carrier. A matching implementation
 * with the same name as the current one is reused without re-initializing; otherwise the new one
 * is stored and initialized, and dropped again if initialization fails. An unknown carrier or an
 * unavailable implementation yields code -10008 and an event report.
 */
package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.m4399.operate.EventBuilder;
import cn.m4399.operate.EventLogger;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;

/**
 * 登录服务选择器。
 */
class ServiceSelector {
    /**
     * Holds the implementation last chosen; it may still be initializing, and it is null after an
     * unknown carrier or a failed init.
     */
    private LoginImpl loginImpl;
    private static final String SELECT_P3RD = "select_p3rd";

    private void reportResult(AlResult<?> result) {
        EventLogger.log(new EventBuilder()
                .setAction(SELECT_P3RD)
                .setResult(result)
                .build());
    }

    /**
     * Checks only the mobile network type, so a device on Wi-Fi alone counts as not connected
     * here.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) AppContext.context().getSystemService
                        (Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getNetworkInfo
                (ConnectivityManager.TYPE_MOBILE);
        return (null != info && info.isConnected());
    }

    /**
     * 选择服务。
     *
     * @param config       登录配置。
     * @param callback 决定了当前运营商是否可以使用并且可以完成整个登录流程。
     */
    void selectService(ClientConfig config, final ServiceCallback callback) {
        MNC mnc = MNC.current();
        Logger.error("****** x.0 Init LoginImpl, %s ----> %s",
                (loginImpl == null ? MNC.Other : loginImpl.getName()),
                mnc.name());
        if (mnc == MNC.Other) {
            // Cleared so getLoginImpl, negotiateAccount and getLoginInfo no longer use a service
            // from an earlier carrier.
            loginImpl = null;
            String errMsg = ResUtils.getString(ResUtils.stringId(
                    "m4399_login_error_over_limit"));
            callback.onServiceSelected(-10008L, errMsg, null);
            // 仅在移动网络已连接且能取到 MNC 值时上报
            if (!isNetworkConnected() || TextUtils.isEmpty(MNC.value())) {
                return;
            }
            reportResult(new AlResult<>(-10008, false, errMsg));
            return;
        }
        // The config is queried with the lowercased enum constant name of the carrier.
        String serviceType = config.getServiceType(mnc.name()
                .toLowerCase());
        Logger.error("****** use service type: %s, %s", mnc.name(),
                serviceType);
        final LoginImpl tempImpl = mnc.loginImpl(serviceType);
        if (tempImpl != null) {
            // 防止重复初始化
            if (loginImpl != null && loginImpl.getName().equals(tempImpl
                    .getName())) {
                Logger.info("****** x.1 Use current LoginImpl ");
                callback.onServiceSelected(0L, "OK", loginImpl);
                return;
            }
            // Assigned before initService; a failed init clears it again so the next call
            // initializes the implementation anew.
            loginImpl = tempImpl;
            loginImpl.initService(config, new LoginCallback() {
                @Override
                public void onResult(long state, String resultMsg) {
                    Logger.error("****** x.1 Init LoginImpl: %s, %s",
                            state, resultMsg);
                    Logger.debug("====== x.1 Init LoginImpl: %s, %s",
                            state, resultMsg);
                    // The identity check keeps a later selectService that replaced loginImpl
                    // during this init from being undone by this failure.
                    if (state != 0 && loginImpl == tempImpl) {
                        loginImpl = null;
                    }
                    // On success the current loginImpl is passed, which is tempImpl unless another
                    // selection replaced it in the meantime.
                    callback.onServiceSelected(state, resultMsg, state ==
                            0 ? loginImpl : null);
                }
            });
        } else {
            String errMsg = ResUtils.getString(ResUtils.stringId(
                    "m4399_login_error_over_limit"));
            callback.onServiceSelected(-10008L, errMsg, null);
            // Unlike the unknown-carrier branch, this failure is always reported, with no network
            // or MNC value check.
            reportResult(new AlResult<>(-10008, false, errMsg));
        }
    }

    LoginImpl getLoginImpl() {
        return loginImpl;
    }

    /**
     * 判断是否准备好，并给 {@link LoginImpl} 引用。
     */
    interface ServiceCallback {
        /**
         * 引用准备后调用此方法。
         *
         * @param state        准备效果。0 表示成功。
         * @param resultMsg 准备结果描述。
         * @param loginImpl    准备完成的 {@link LoginImpl} 引用。
         */
        void onServiceSelected(long state, String resultMsg, LoginImpl
                loginImpl);
    }
}
