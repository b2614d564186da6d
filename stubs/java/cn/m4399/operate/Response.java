// A plain stand-in for the one-key sign-in SDK's network layer (the project's code names it in its own package), written for this project from its callers; not the vendor's code.
package cn.m4399.operate;

/**
 * An answer: its HTTP status code and its Location header (null when it has none).
 */
public class Response {
    final int code;
    final String location;

    public Response(int code, String location) {
        this.code = code;
        this.location = location;
    }

    /**
     * A 3xx answer that names where to go.
     */
    public boolean isRedirect() {
        return code >= 300 && code < 400 && location != null;
    }
}
