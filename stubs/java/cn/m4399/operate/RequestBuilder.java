// A plain stand-in for the one-key sign-in SDK's network layer (the project's code names it in its own package), written for this project from its callers; not the vendor's code.
package cn.m4399.operate;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Holds the fields of a request and builds its Uri: the base URL with the fields that are set
 * as query parameters (ipv4, ipv6, appkey).
 */
public class RequestBuilder {
    private final String baseUrl;
    private String ipv4;
    private String ipv6;
    private String appKey;

    public RequestBuilder(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * The app key as URL-safe base64 of its UTF-8 bytes; "" for none.
     */
    public String encodeAppKey(String appKey) {
        if (appKey == null) {
            return "";
        }
        return Base64.encodeToString(appKey.getBytes(Charset.forName("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public Uri build() {
        Uri.Builder uri = Uri.parse(baseUrl).buildUpon();
        if (ipv4 != null) {
            uri.appendQueryParameter("ipv4", ipv4);
        }
        if (ipv6 != null) {
            uri.appendQueryParameter("ipv6", ipv6);
        }
        if (appKey != null) {
            uri.appendQueryParameter("appkey", appKey);
        }
        return uri.build();
    }
}
