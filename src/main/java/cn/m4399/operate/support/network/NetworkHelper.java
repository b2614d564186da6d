/*
 * Owns the shared Volley request queue and the defaults applied to each request added through it.
 * init must run before addToQueue or ImageFetcher.create, since both read the queue it builds.
 */
package cn.m4399.operate.support.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class NetworkHelper {
    static RequestQueue requestQueue;

    /**
     * 15 s timeout, no retries, backoff multiplier 1.0, shared by every request passed to
     * addToQueue.
     */
    static DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 0, 1.0f);

    public static void installDefaultSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = SSLContext.getInstance("TLS");
        // Null trust managers keep the platform's certificate validation
        sc.init(null, null, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    public static void init(Context context) {
        // The queue is built once; later init calls keep it but install the socket factory again.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new HurlStack());
        }
        // Errors from installing the factory are printed and ignored, so this step never makes
        // init throw.
        try {
            installDefaultSslSocketFactory();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void addToQueue(Request<?> request) {
        // Tagging by class name puts all requests of one class under one tag.
        request.setTag(request.getClass().getName());
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }
}
