/*
 * Builds a percent-encoded query with Uri.Builder, so {a=1, b=x y} gives "a=1&b=x%20y"; an empty
 * map gives "" rather than null.
 */
package lib.support.common.util;

import android.net.Uri;

import java.util.Map;

public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * Encodes the pairs in the map's order as a query string; a null value is sent empty.
     */
    public static String buildQuery(Map<String, String> params) {
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        String query = builder.build().getEncodedQuery();
        return query == null ? "" : query;
    }
}
