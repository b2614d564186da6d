// A plain stand-in for the one-key sign-in SDK's network layer (the project's code names it in its own package), written for this project from its callers; not the vendor's code.
package cn.m4399.operate;

/**
 * A failed request: its error code.
 */
public class RequestError {
    final int code;

    private RequestError(int code) {
        this.code = code;
    }

    public static RequestError of(int code) {
        return new RequestError(code);
    }
}
