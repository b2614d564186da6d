/*
 * HttpClient calls onResponse with the body, or onError with an HttpError that wraps Volley's
 * error.
 */
package lib.support.common.net;

import lib.support.common.net.error.HttpError;

/**
 * Answer of one request, on the main thread.
 */
public interface ResponseCallback<T> {
    void onResponse(T response);

    void onError(HttpError error);
}
