/*
 * Builds an HTTP request from a method, a URL, query parameters, a form body and headers seeded
 * with a User-Agent. Builder calls change the request and return it. send and executeSync run it
 * on the calling thread, while the execute overloads hand it to an asynchronous executor, either
 * raw or parsed into a ResponseParser model. getFullUrl joins the query parameters onto the URL,
 * the body is sent as form-urlencoded UTF-8, and logRequest prints both.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetworkRequest {
    public static final int CONNECT_TIMEOUT_MS = 45 * 1000;
    public static final int READ_TIMEOUT_MS = 45 * 1000;

    final Method method;
    String url;
    final RequestHeaders headers;
    /**
     * Query parameters and form body; each stays null until its first add call.
     */
    Map<String, String> params;
    Map<String, String> body;

    private NetworkRequest(Method method) {
        this.method = method;
        // Every request starts with the default User-Agent header.
        headers = RequestHeaders.createDefaultHeaders();
    }

    // Renders the body parameters as a JSON-like string for logging.
    private static String bodyToJson(NetworkRequest request) {
        Map<String, String> body = request.body;
        if (body == null) {
            return "{}";
        }
        Iterator<Map.Entry<String, String>> iterator = body.entrySet().iterator();
        if (!iterator.hasNext()) {
            return "{}";
        }
        StringBuilder json = new StringBuilder();
        char prefix = '{';
        while (true) {
            json.append(prefix);
            Map.Entry<String, String> next = iterator.next();
            String value = next.getValue();
            // Digits-only values stay bare, others are quoted and empty ones become "": a body
            // {a=1, b=x} renders as {"a":1, "b":"x"}, in the map's iteration order.
            value = TextUtils.isEmpty(value) ? "\"\""
                    : TextUtils.isDigitsOnly(value) ? value : "\"" + value + "\"";
            json.append('"').append(next.getKey()).append('"')
                    .append(':').append(value);
            if (!iterator.hasNext()) {
                return json.append('}').toString();
            }
            json.append(',');
            // After the first entry the opening brace is replaced by a space, giving ", " between
            // entries.
            prefix = ' ';
        }
    }

    /**
     * Returns the map it wrote to, which is new when params was null, so callers must keep the
     * return value. An empty key is ignored, and a null or empty value is stored as an empty
     * string.
     */
    static Map<String, String> addParam(Map<String, String> params, String key, String value) {
        if (params == null) {
            params = new HashMap<>();
        }
        if (!TextUtils.isEmpty(key)) {
            params.put(key, TextUtils.isEmpty(value) ? "" : value);
        }
        return params;
    }

    /**
     * putAll copies values as given, so null values in more are kept, unlike in addParam.
     */
    static Map<String, String> addAllParams(Map<String, String> params, Map<String, String> more) {
        if (params == null) {
            params = new HashMap<>();
        }
        if (more != null) {
            params.putAll(more);
        }
        return params;
    }

    public static NetworkRequest get() {
        return new NetworkRequest(Method.GET);
    }

    public static NetworkRequest head() {
        return new NetworkRequest(Method.HEAD);
    }

    public static NetworkRequest post() {
        return new NetworkRequest(Method.POST);
    }

    public <T extends ResponseParser> AlResult<T> executeSync(Class<T> responseType) {
        // Runs on the calling thread, then parses the response using its option as the result
        // code.
        return new SyncRequestExecutor().execute(this).parseAs(responseType);
    }

    public NetworkRequest headers(RequestHeaders headers) {
        // Merges under addParam rules, so the default User-Agent stays unless the given headers
        // replace it.
        this.headers.addHeaders(headers.getHeaders());
        return this;
    }

    public NetworkRequest url(String url) {
        this.url = url;
        return this;
    }

    public NetworkRequest addBodyParam(String key, String value) {
        // A null value skips the key entirely, whereas addParam would store an empty string.
        if (TextUtils.isEmpty(key) || value == null)
            return this;

        body = addParam(body, key, value);
        return this;
    }

    public NetworkRequest addBodyParams(Map<String, String> params) {
        body = addAllParams(body, params);
        return this;
    }

    public Map<String, String> getBody() {
        return body;
    }

    public void execute(ResultCallback<NetworkResponse> callback) {
        new AsyncRequestExecutor().execute(this, callback);
    }

    public <T extends ResponseParser> void execute(Class<T> responseType, ResultCallback<T> callback) {
        new ModelRequestExecutor().execute(this, responseType, callback);
    }

    public NetworkRequest addHeader(String name, String value) {
        headers.addHeader(name, value);
        return this;
    }

    public NetworkRequest addHeaders(Map<String, String> params) {
        headers.addHeaders(params);
        return this;
    }

    String contentType() {
        return "application/x-www-form-urlencoded; charset=" + Encodings.UTF8_CHARSET;
    }

    public NetworkRequest addParam(String key, String value) {
        params = addParam(params, key, value);
        return this;
    }

    public NetworkRequest addParams(Map<String, String> params) {
        this.params = addAllParams(this.params, params);
        return this;
    }

    public NetworkResponse send() {
        return new SyncRequestExecutor().execute(this);
    }

    /**
     * Returns the live header map, so changes made through it affect this request.
     */
    public Map<String, String> getHeaders() {
        return headers.getHeaders();
    }

    public int getMethodValue() {
        return method.value();
    }

    public void logRequest() {
        HashMap<String, String> headers = this.headers.getHeaders();
        // Only POST logs its body; GET and HEAD log just the URL and headers.
        if (method.equals(Method.POST)) {
            Logger.error("\n%s %s\n \tHeaders:%s\n \tBody: %s", method.name, getFullUrl(), headers, bodyToJson(this));
        } else {
            Logger.error("\n%s %s\n \tHeaders:%s", method.name, getFullUrl(), headers);
        }
    }

    public String getFullUrl() {
        return Method.joinParams(url, params);
    }
}
