/*
 * Wraps the next interceptor with a callback that follows redirects, switches to a backup host and
 * retries failures. Each proceed builds a fresh wrapper around the current request and passes it
 * to next. A redirect, or a response while a backup host is set, loops back through proceed with
 * the rewritten request; any other response goes to the original callback. With no next set,
 * proceed does nothing, so setNext must be called before intercept.
 */
package cn.m4399.operate;

import android.text.TextUtils;

public class RetryAndRedirectInterceptor implements Interceptor {

    private final RedirectHandler redirectHandler = new RedirectHandler();

    private Interceptor next;
    /**
     * Overwritten on every proceed, so only the latest wrapper is kept.
     */
    private RequestCallback callback;


    @Override
    public void intercept(BaseRequest request, RequestCallback callback, ConfigCache config) {
        proceed(request, callback, config);
    }

    public void setNext(Interceptor next) {
        this.next = next;
    }

    public void proceed(final BaseRequest request, final RequestCallback callback, final ConfigCache config) {
        if (null != next) {
            // 更新callback，实现拦截器单向回调
            this.callback = new RequestCallback() {
                @Override
                public void onResponse(Response response) {
                    BaseRequest redirectedRequest;

                    if (response.isRedirect()) {
                        // 重定向
                        redirectedRequest = redirectHandler.redirect(request, response, config);
                    } else {
                        // A non-redirect response reaches the caller only when no backup host is
                        // set.
                        if (TextUtils.isEmpty(redirectHandler.getBackupHost())) {
                            callback.onResponse(response);
                            return;
                        } else {
                            // 域名跳转
                            redirectedRequest = redirectHandler.switchHost(request, response, config);
                        }
                    }

                    proceed(redirectedRequest, callback, config);
                }

                @Override
                public void onFailure(RequestError error) {
                    // A retryable request is sent again unchanged, and isRetryable alone decides
                    // when retrying stops.
                    if (request.isRetryable()) {
                        NetLogger.log("RetryAndRedirectInterceptor", "retry: " + request.getUrl());
                        proceed(request, callback, config);
                    } else {
                        callback.onFailure(error);
                    }
                }
            };

            if (request.isValid()) {
                next.intercept(request, this.callback, config);
            } else {
                // An invalid request fails with code 200025 and never reaches next.
                callback.onFailure(RequestError.of(200025));
            }
        }
    }
}
