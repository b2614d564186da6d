/*
 * Posts a carrier login token to the server and turns the reply into a login result. A reply with
 * code 100 reports the stat event and passes the user info to the request. In exchangeLoginToken,
 * another successful reply goes to a non-default interceptor with the phone and account list so
 * the user can choose; every other outcome ends the login through finishLogin and logs an event.
 * setSessionKey should run before an exchange, since the session key goes into both the stat event
 * filter and the event's app info.
 */
package cn.m4399.operate.account.onekey.main;

import java.util.Map;

import cn.m4399.operate.EventBuilder;
import cn.m4399.operate.EventLogger;
import cn.m4399.operate.LoginInfoFactory;
import cn.m4399.operate.LoginRequest;
import cn.m4399.operate.StatEvent;
import cn.m4399.operate.WebViewInterceptor;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * 将四合一返回的 token 拿到服务器里换取用户账号信息。
 */
public class TokenExchanger {
    private static final String LOGIN_EVENT = "login";
    private static final String MULTI_LOGIN_EVENT = "multi_login";

    private final String appId;
    private final String appKey;
    private final String channel;
    /**
     * Mutable and read when an exchange starts and when its result is logged, so a change between
     * those points shows up in the logged event.
     */
    private String sessionKey;

    public TokenExchanger(String appId, String appKey, String channel) {
        this.appId = appId;
        this.appKey = appKey;
        this.channel = channel;
    }

    /**
     * The event is marked as started before the POST is sent and is reported only on the code-100
     * path.
     */
    private StatEvent createLoginEvent() {
        return new StatEvent()
                .setFilter(appId, sessionKey)
                .setAction(LOGIN_EVENT).markStart();
    }

    private void handleLoginResult(LoginRequest loginRequest,
                                   AlResult<UserInfoResponse> result, String
                                           event) {
        // Ends the login first (clearing the facade listener and possibly cancelling the config
        // request), then logs the result under the given event name.
        LoginFacade.finishLogin(loginRequest, result.code(), result.message());
        EventLogger.log(new EventBuilder()
                .setAction(event)
                .setResult(result)
                .setAppInfo(appId, appKey, channel, sessionKey).build());
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * 提交 token 换取登录信息，失败时以 multi_login 事件上报。
     *
     * @param submitTokenUrl POST 的地址。
     * @param submitTokenBody POST 的内容。
     */
    public void exchangeMultiLoginToken(String submitTokenUrl,
                                        Map<String, String>
                                                submitTokenBody,
                                        final LoginRequest
                                                loginRequest) {
        final StatEvent event = createLoginEvent();
        NetworkRequest.post()
                .url(submitTokenUrl)
                .addBodyParams(submitTokenBody)
                .execute(UserInfoResponse.class, new ResultCallback<UserInfoResponse>() {
                    @Override
                    public void onResult(AlResult<UserInfoResponse> result) {
                        Logger.error("****** 4.1 Login-Exchange token: %s",
                                result);
                        Logger.debug("====== 4.1 Login-Exchange token: %s",
                                result.success());
                        if (result.success()) {
                            UserInfoResponse data = result.data();
                            // Only code 100 is a full login; any other result ends below as a
                            // failure logged under multi_login, since this path has no
                            // interceptor.
                            if (result.code() == 100) {
                                event.reportWithCost();
                                // Delivered directly rather than via finishLogin, so the facade's
                                // stored listener stays set after a successful exchange.
                                loginRequest.onResult(0, result.message(),
                                        LoginInfoFactory.create(data));
                                return;
                            }
                        }
                        handleLoginResult(loginRequest, result,
                                MULTI_LOGIN_EVENT);
                    }
                });

    }

    /**
     * 登录 token 提交给服务端进行 token 交换。
     *
     * @param submitTokenUrl POST 的地址。
     * @param submitTokenBody POST 的内容。
     * @param loginRequest   授权码提交后等待回调监听。
     * @param interceptor    协商拦截器。
     */
    public void exchangeLoginToken(String submitTokenUrl,
                                   Map<String, String> submitTokenBody,
                                   final LoginRequest loginRequest,
                                   final WebViewInterceptor interceptor) {
        final StatEvent event = createLoginEvent();
        NetworkRequest.post()
                .url(submitTokenUrl)
                .addBodyParams(submitTokenBody)
                .execute(UserInfoResponse.class, new ResultCallback<UserInfoResponse>
                        () {
                    @Override
                    public void onResult(AlResult<UserInfoResponse> result) {
                        Logger.error("****** 4.0 Login-Exchange token: %s",
                                result);
                        Logger.debug("====== 4.0 Login-Exchange token: %s",
                                result.success());
                        if (result.success()) {
                            UserInfoResponse data = result.data();
                            // The parser accepts only codes 100 and 100001, so a successful result
                            // reaching past this check carries the phone and account list instead
                            // of tokens.
                            if (result.code() == 100) {
                                event.reportWithCost();
                                loginRequest.onResult(0, result.message(),
                                        LoginInfoFactory.create(data));
                                return;
                            }

                            // With the DefaultInterceptor there is no account chooser, so the
                            // account list is treated as a failure and reported below.
                            if (!(interceptor instanceof DefaultInterceptor)) {
                                interceptor.onAccountChoose(data.phone, data.users);
                                return;
                            }
                        }
                        handleLoginResult(loginRequest, result, LOGIN_EVENT);
                    }
                });
    }
}
