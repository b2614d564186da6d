// A plain stand-in for the one-key sign-in SDK's network layer (the project's code names it in its own package), written for this project from its callers; not the vendor's code.
package cn.m4399.operate;

/**
 * One link of the chain a request goes through; its answer goes to the callback.
 */
public interface Interceptor {
    void intercept(BaseRequest request, RequestCallback callback, ConfigCache config);
}
