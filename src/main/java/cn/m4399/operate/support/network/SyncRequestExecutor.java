/*
 * Performs one HTTP exchange on the calling thread and always returns a NetworkResponse instead of
 * throwing. It checks connectivity, lets the request's Method open and send, reads the headers and
 * the whole body, maps the HTTP status to a result code, and disconnects in every case. It blocks
 * on the network, so the async executors call it from their pool.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.m4399.operate.support.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs a request on the calling thread. Status code 0 is an HTTP 2xx answer; failures get the codes
 * of NetworkResponse.ERROR_MESSAGES. The option of the response is the HTTP status.
 */
public class SyncRequestExecutor {
    public NetworkResponse execute(NetworkRequest request) {
        NetworkResponse response = new NetworkResponse();
        if (!isConnected()) {
            // With no connection nothing is logged or sent, and the response carries only code
            // 184, the same code given to a host that can't be resolved or reached.
            return response.setStatusCode(184);
        }
        request.logRequest();
        HttpURLConnection connection = null;
        try {
            connection = request.method.openConnection(request);
            // Blocks until the status line arrives, sending the request first if openConnection
            // has not.
            int code = connection.getResponseCode();
            response.setOption(code).setHeaders(headersOf(connection));
            // From 400 up the body is on the error stream; a null stream yields an empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = in == null ? new byte[0] : readAll(in);
            response.setBody(body, connection.getContentLength());
            // e.g. 204 -> 0, 403 -> 181, 404 -> 182, 503 -> 186, 304 -> 183; 401 and 403 are
            // tested before the other 4xx codes.
            if (code / 100 == 2) {
                response.setStatusCode(0);
            } else if (code == 401 || code == 403) {
                response.setStatusCode(181);
            } else if (code / 100 == 4) {
                response.setStatusCode(182);
            } else if (code / 100 == 5) {
                response.setStatusCode(186);
            } else {
                response.setStatusCode(183);
            }
        } catch (SocketTimeoutException e) {
            response.setStatusCode(187);
        } catch (UnknownHostException | ConnectException e) {
            response.setStatusCode(184);
        } catch (IOException e) {
            response.setStatusCode(183);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Headers, option and body set before a failure stay in the returned response.
        response.logResponse();
        return response;
    }

    private static boolean isConnected() {
        Context context = AppContext.context();
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing context or ConnectivityManager counts as connected, so the request is tried
        // anyway.
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Header names match in any case, as servers spell them differently.
     */
    private static Map<String, String> headersOf(HttpURLConnection connection) {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // The status line has a null key and is skipped; for a repeated header only its first
            // value is kept.
            if (header.getKey() != null && !header.getValue().isEmpty()) {
                headers.put(header.getKey(), header.getValue().get(0));
            }
        }
        return headers;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Reads to end of stream in 4 KB chunks; the stream is closed even when a read throws.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
