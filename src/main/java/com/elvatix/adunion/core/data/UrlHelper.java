/*
 * Prefixes a path with the SDK host; the path gets no slash or encoding added.
 */
package com.elvatix.adunion.core.data;

final class UrlHelper {
    private static final String SDK_HOST = "https://adunion.api.example/";

    private UrlHelper() {
    }

    static String buildSdkUrl(String path) {
        return SDK_HOST + path;
    }
}
