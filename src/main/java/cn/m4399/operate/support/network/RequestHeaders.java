/*
 * Holds request headers, starting with a User-Agent that joins the system agent with the app's
 * configured agent. Adding a header follows NetworkRequest.addParam rules: an empty name is
 * skipped and an empty value is stored as an empty string.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.support.AppContext;

import java.util.HashMap;
import java.util.Map;

public class RequestHeaders {
    public static final String USER_AGENT = "User-Agent";
    private HashMap<String, String> headers;

    static RequestHeaders createDefaultHeaders() {
        RequestHeaders headers = new RequestHeaders();
        headers.headers = new HashMap<>();

        return headers.addHeader(USER_AGENT, defaultUserAgent());
    }

    public static String defaultUserAgent() {
        String agent = System.getProperty("http.agent");

        // Example: system agent A and app agent B give "A B"; an empty app agent returns the
        // system agent alone.
        String appAgent = AppContext.config().userAgent;
        if (TextUtils.isEmpty(appAgent)) {
            return agent;
        }

        return agent + " " + appAgent;
    }

    public RequestHeaders addHeader(String name, String value) {
        // The returned map is not kept, which works because createDefaultHeaders already made the
        // map and it is written in place.
        NetworkRequest.addParam(headers, name, value);
        return this;
    }

    public RequestHeaders addHeaders(Map<String, String> params) {
        NetworkRequest.addAllParams(headers, params);
        return this;
    }

    HashMap<String, String> getHeaders() {
        return headers;
    }
}
