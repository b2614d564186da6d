/*
 * Maps each HTTP verb to an int value and builds HttpURLConnections for NetworkRequests.
 * openConnection applies the timeouts and headers and, for POST, sends a fixed-length form body,
 * while joinParams puts the same encoding into a url's query. Both rely on encode, which turns a
 * map into UTF-8 key=value pairs joined by '&'.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public enum Method {
    // Values are Volley's Request.Method ones.
    GET("GET", 0), POST("POST", 1), HEAD("HEAD", 4);

    /**
     * The verb string handed to setRequestMethod.
     */
    public final String name;
    private final int value;

    Method(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Sets timeouts, headers and, for POST, writes the form-encoded body. Nothing else is sent, so
     * the caller can still change the connection before reading the response.
     */
    public HttpURLConnection openConnection(NetworkRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getFullUrl()).openConnection();
        connection.setConnectTimeout(NetworkRequest.CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(NetworkRequest.READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setRequestMethod(name);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (this == POST) {
            // The body is encoded before streaming is set up, so setFixedLengthStreamingMode gets
            // the exact byte count; e.g. {a=1, b=x y} becomes "a=1&b=x+y", 9 bytes.
            byte[] body = encode(request.body).getBytes(Encodings.UTF8_CHARSET);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", request.contentType());
            connection.setFixedLengthStreamingMode(body.length);
            // getOutputStream connects, so every request property must already be set above it;
            // closing the stream ends the body.
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        return connection;
    }

    /**
     * Appends the form-encoded params to url, after '?' or, when url has a query already, '&'.
     */
    public static String joinParams(String url, Map<String, String> params) {
        String query = encode(params);
        // A null or empty map returns the url unchanged, with no stray '?'.
        if (TextUtils.isEmpty(query)) {
            return url;
        }
        // e.g. "/a?x=1" with {y=2} gives "/a?x=1&y=2", and "/a" gives "/a?y=2".
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String encode(Map<String, String> params) {
        if (params == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                // A null value is sent empty, as "k="; pairs follow the map's iteration order.
                builder.append(URLEncoder.encode(param.getKey(), Encodings.UTF8_CHARSET)).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), Encodings.UTF8_CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }
}
