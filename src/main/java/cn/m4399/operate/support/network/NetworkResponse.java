/*
 * Holds a raw HTTP response and turns it into text, JSON and parsed model results. Executors fill
 * it through the package-private setters. getBodyString decodes the body with the charset from
 * Content-Type, getJson parses that text, and parseAs hands the JSON to parseResult with the
 * stored option as the result code. getMessage maps a status code to a localized string, with 0
 * meaning success.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ClassFactory;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkResponse {
    /**
     * Status codes 181 to 187 map to a string resource for each failure kind; getMessage uses the
     * generic message for any other nonzero code.
     */
    public static final ChainedMap<Integer, Integer> ERROR_MESSAGES = new ChainedMap<Integer, Integer>()
            .chain(181, ResUtils.stringId("m4399_network_error_auth_failure"))
            .chain(182, ResUtils.stringId("m4399_network_error_client"))
            .chain(184, ResUtils.stringId("m4399_network_error_no_connection"))
            .chain(183, ResUtils.stringId("m4399_network_error_network"))
            .chain(185, ResUtils.stringId("m4399_network_error_parse"))
            .chain(186, ResUtils.stringId("m4399_network_error_server"))
            .chain(187, ResUtils.stringId("m4399_network_error_timeout"));
    private int statusCode;
    private Map<String, String> headers;
    private boolean fromCache = false;
    private long contentLength = 0;
    private byte[] body = new byte[0];
    /**
     * Result code that parseAs passes to the model's isSuccess.
     */
    private int option;

    static <T extends ResponseParser> AlResult<T> parseResult(int resultCode, JSONObject json, Class<T> clazz) {
        // A new model instance is created through ClassFactory for each parse.
        T result = ClassFactory.newInstance(clazz);
        // No model instance or no JSON to parse.
        if (result == null || json == null) {
            return new AlResult<>(
                    188, false,
                    ResUtils.stringId("m4399_network_error_parse"));
        }
        // The model rejected the response, report its message and code.
        if (!result.isSuccess(resultCode, json)) {
            String message = json.optString("message", ResUtils.getString(ResUtils.stringId("m4399_network_error_normal")));
            // isNull is also true for a missing key, so both an absent code and a JSON null code
            // give 188.
            int code = json.isNull("code") ? 188 : json.optInt("code");
            return new AlResult<>(code, false, message);
        }

        // Parse the "result" object if present, otherwise the whole JSON.
        result.parse(json.optJSONObject("result") == null ? json : json.optJSONObject("result"));
        String message = json.optString("message", "success");
        // optInt gives 0 when the success JSON has no code.
        int code = json.optInt("code");
        return new AlResult<>(code, true, message, result);
    }

    private String getContentType() {
        if (headers == null) {
            return ("");
        }
        // Looks up the exact key Content-Type; a missing or empty value counts as no content type.
        String contentType = headers.get("Content-Type");
        if (!TextUtils.isEmpty(contentType)) {
            return contentType;
        }
        return "";
    }

    public <T extends ResponseParser> AlResult<T> parseAs(Class<T> clazz) {
        return parseResult(option, getJson(), clazz);
    }

    NetworkResponse setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    NetworkResponse setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    NetworkResponse setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
        return this;
    }

    NetworkResponse setBody(byte[] body, long length) {
        this.body = body;
        contentLength = length;
        return this;
    }

    String getCharset() {
        String contentType = getContentType();
        if (contentType != null && !TextUtils.isEmpty(contentType)) {
            // Example: "text/html; charset=GBK" splits into "text/html" and " charset=GBK"; the
            // second trims to charset=GBK and yields GBK. Index 0, the media type, is skipped, and
            // spaces around = prevent a match.
            String[] params = contentType.split(";", 0);
            for (int i = 1; i < params.length; i++) {
                String param = params[i].trim();
                String[] pair = param.split("=", 0);
                if (pair.length == 2 && pair[0].equals("charset")) {
                    return pair[1];
                }
            }
        }
        // Return default charset
        return Encodings.UTF8_CHARSET;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    NetworkResponse setOption(int option) {
        this.option = option;
        return this;
    }

    public String getBodyString() {
        try {
            // An unknown charset name is printed and gives null, as does a null body.
            return body == null ? null : new String(body, getCharset());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final byte[] getBody() {
        return body;
    }

    public final Map<String, String> getHeaders() {
        return headers;
    }

    public JSONObject getJson() {
        // A body that is not JSON gives null, which parseResult reports as parse error 188.
        if (getBodyString() != null) {
            try {
                return new JSONObject(getBodyString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public final long getContentLength() {
        // A length of -1 means unknown, so the byte count of the body array is used instead.
        return contentLength == -1 ? body.length : contentLength;
    }

    public String getMessage() {
        // Status 0 is treated as success; other codes go through ERROR_MESSAGES.
        if (statusCode == 0) {
            return "success";
        }
        int res = ERROR_MESSAGES.opt(statusCode, ResUtils.stringId("m4399_network_error_normal"));
        return AppContext.context().getString(res);
    }

    public void logResponse() {
        String contentType = getContentType();
        // Image bodies are left out of the log; only their lengths are printed.
        if (contentType.contains("image")) {
            Logger.error("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s",
                    statusCode, contentLength, body.length, headers);
        } else
            Logger.error("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s \n\tBody: %s",
                    statusCode, contentLength, body.length, headers, getBodyString());
    }

    public int getOption() {
        return option;
    }

    boolean isFromCache() {
        return fromCache;
    }

    @Override
    public String toString() {
        // The body is left out; only the status, headers and declared length appear.
        return "Response{mStatusCode=" + statusCode +
                ", mHeaders=" + headers +
                ", mContentLength=" + contentLength +
                "}";
    }
}
