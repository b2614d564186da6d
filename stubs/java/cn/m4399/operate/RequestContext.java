// A plain stand-in for the one-key sign-in SDK's network layer (the project's code names it in its own package), written for this project from its callers; not the vendor's code.
package cn.m4399.operate;

import android.net.Uri;

/**
 * What a request is built from: its builder, and whether it has been configured.
 */
public class RequestContext {
    private RequestBuilder builder;
    private boolean configured;

    public RequestContext(RequestBuilder builder) {
        this.builder = builder;
    }

    public RequestBuilder builder() {
        return builder;
    }

    public void setBuilder(RequestBuilder builder) {
        this.builder = builder;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public Uri buildUri() {
        return builder.build();
    }
}
