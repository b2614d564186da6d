// A plain stand-in for the one-key sign-in SDK's network layer (the project's code names it in its own package), written for this project from its callers; not the vendor's code.
package cn.m4399.operate;

import android.net.Uri;

import java.net.URI;

/**
 * Follows redirects, and switches a request to the backup host. A redirect means the host has
 * moved: from then on the cache's backup host (key "backupHost") is tried once.
 */
public class RedirectHandler {
    private String backupHost;

    public String getBackupHost() {
        return backupHost;
    }

    /**
     * The request again, at the answer's Location (resolved against the request's URL).
     */
    public BaseRequest redirect(BaseRequest request, Response response, ConfigCache config) {
        backupHost = config.getString("backupHost");
        return at(request, URI.create(request.getUrl()).resolve(response.location).toString());
    }

    /**
     * The request again, at the backup host, which is used up then.
     */
    public BaseRequest switchHost(BaseRequest request, Response response, ConfigCache config) {
        String host = backupHost;
        backupHost = null;
        return at(request, Uri.parse(request.getUrl()).buildUpon().authority(host).build().toString());
    }

    private static BaseRequest at(BaseRequest request, String url) {
        BaseRequest moved = new BaseRequest(request.endpoint, request.context, request.method, request.prefix);
        moved.url = url;
        return moved;
    }
}
