package cn.m4399.operate.account.onekey.main;

import android.app.Activity;

import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.LoginInfo;
import cn.m4399.operate.LoginOptions;
import cn.m4399.operate.LoginRequest;
import cn.m4399.operate.WebViewInterceptor;

/**
 * 代理接口类，所有需要调起登陆界面和回调的代理类需要实现此接口。
 */
public interface LoginImpl {
    /**
     * Provider names and carrier keys. The lowercase forms appear to be keys, because
     * ServiceSelector looks up the service type by the lowercased MNC name.
     */
    String CT_MOBILE = "CtMobile";
    String CT_TELECOM = "CtTelecom";
    String WO_UNICOM = "WoUnicom";
    String CM_MOBILE = "CmMobile";
    String CM_TELECOM = "CmTelecom";
    String CM_UNICOM = "CmUnicom";
    String MOBILE = "mobile";
    String UNICOM = "unicom";
    String TELECOM = "telecom";
    String CMCC = "cmcc";
    String WO = "wo";
    String TIANYI = "tianyi";

    /**
     * 启动登录界面。
     *
     * @param activity               当前 activity。
     * @param opConfig               登录配置。
     * @param loginOptions           登录 API 相关配置。
     * @param authListener           登录逻辑结果回调。
     * @param negotiationInterceptor 登录拦截器。
     */
    void loginWithActivity(Activity activity,
                           ClientConfig opConfig,
                           LoginOptions loginOptions, LoginRequest 
                                   authListener,
                           WebViewInterceptor negotiationInterceptor);

    /**
     * 获取登录配置成功后调用该方法，初始化登录服务。
     *
     * @param config   登录配置。
     * @param callback 初始化结果回调。
     */
    void initService(ClientConfig config, LoginCallback callback);

    /**
     * 请求临时 token。
     *
     * @param callback 请求结果回调。
     */
    void fetchToken(LoginCallback callback);

    /**
     * 预登录处理。
     *
     * @param accountData 用户选择账号后回传的参数。
     */
    void preLogin(String accountData);

    /**
     * 当前运营商的登录服务是否可用。
     *
     * @return 是否可用。
     */
    boolean isSupported();

    /**
     * 获取错误信息。
     *
     * @return 错误信息。
     */
    LoginInfo getError();

    /**
     * 获取当前登录服务的名称字符串。
     *
     * @return 登录服务名称。
     */
    String getName();

}
