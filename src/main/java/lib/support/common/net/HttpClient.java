/*
 * Sends plain GET requests and merges Volley's success and error listeners into one
 * ResponseCallback. The single instance owns one request queue. That queue is built on the first
 * request from SDKConfiguration's application context, so the context is read at that point and
 * not when the class loads.
 */
package lib.support.common.net;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elvatix.adunion.core.SDKConfiguration;

import lib.support.common.net.error.HttpError;

/**
 * GET requests of the ad-union SDK, on Volley's queue of the SDK's application context.
 */
public final class HttpClient {
    private static final HttpClient INSTANCE = new HttpClient();
    private RequestQueue queue;

    private HttpClient() {
    }

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that two threads making their first request at the same moment can't build
     * two queues.
     */
    private synchronized RequestQueue queue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(SDKConfiguration.getApplicationContext());
        }
        return queue;
    }

    /**
     * Returns at once; the callback runs later, through Volley's delivery, which posts to the main
     * thread by default.
     */
    public void request(String url, final ResponseCallback<String> callback) {
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With an HTTP response the message is the status alone, as in "HTTP 404". With no
                // response, for example after a timeout or with no network, it is the cause's
                // text, or the error's own text if there is no cause.
                String message = error.networkResponse != null
                        ? "HTTP " + error.networkResponse.statusCode : String.valueOf(error.getCause() != null ? error.getCause() : error);
                callback.onError(new HttpError(message, error));
            }
        });
        // Caching is off, so every call goes to the network and none is answered from Volley's
        // disk cache.
        request.setShouldCache(false);
        queue().add(request);
    }
}
