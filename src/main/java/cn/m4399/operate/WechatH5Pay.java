package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlHandler;
import cn.m4399.operate.support.component.webview.WebErrorCallback;
import cn.m4399.operate.recharge.status.PayStatus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class WechatH5Pay extends WechatPayBase {
    public static final String PAY_HOST = "https://pay.example";

    @Override
    protected void onOrderCreated(final FragmentActivity activity, JSONObject result,
            final ResultCallback<PayStatus> callback) {
        Map<String, String> params = new HashMap<>();
        // Sent as a request header with the page load.
        params.put("Referer", PAY_HOST);
        String url = result.optString("url");
        Logger.debug("*********: load wechat h5 url: %s", url);

        final AlWebView webView = new AlWebView(activity);

        webView.load(url, params, new WebErrorCallback() {
                    @Override
                    public void onSchemeMissing(String url, String msg) {
                        AlResult errorResult = new AlResult<>(3, false,
                                ResUtils.getString("m4399_ope_pay_impl_wechat_error_miss_protocol"));
                        callback.onResult(toStatus(errorResult));
                        new ErrorReport().tag("pay.third.wechat.request_scheme")
                                .url(url)
                                .message(msg)
                                .code(3)
                                .report();

                        webView.close();
                    }
                },
                new UrlHandler[]{
                        new UrlHandler() {
                            @Override
                            public boolean handle(WebView view, String url) {
                                // Returning true marks the url as handled, so the page does not
                                // load the weixin link itself; the processing indicator and web
                                // view are closed right after launching.
                                launchWechat(activity, url, callback);

                                dismissProcessing();
                                webView.close();
                                return true;
                            }

                            @Override
                            public boolean matches(String url) {
                                // A url matches when it contains the scheme anywhere, not only at
                                // its start.
                                return url.contains("weixin://");
                            }
                        }
                }
        );
    }
}
