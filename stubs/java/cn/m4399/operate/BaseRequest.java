// A plain stand-in for the one-key sign-in SDK's network layer (the project's code names it in its own package), written for this project from its callers; not the vendor's code.
package cn.m4399.operate;

import android.text.TextUtils;

/**
 * A request of the network layer: its URL, and how many times it may still be retried.
 */
public class BaseRequest {
    private static final int MAX_RETRIES = 2;

    final String endpoint;
    final RequestContext context;
    final String method;
    final String prefix;
    protected String url;
    private int retries;

    public BaseRequest(String endpoint, RequestContext context, String method, String prefix) {
        this.endpoint = endpoint;
        this.context = context;
        this.method = method;
        this.prefix = prefix;
    }

    public String getUrl() {
        return url;
    }

    /**
     * A request can be sent once it has a URL.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(url);
    }

    /**
     * True for the first MAX_RETRIES asks, each ask counting as one retry.
     */
    public boolean isRetryable() {
        return retries++ < MAX_RETRIES;
    }
}
