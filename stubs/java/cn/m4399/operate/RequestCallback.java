// A plain stand-in for the one-key sign-in SDK's network layer (the project's code names it in its own package), written for this project from its callers; not the vendor's code.
package cn.m4399.operate;

public interface RequestCallback {
    void onResponse(Response response);

    void onFailure(RequestError error);
}
