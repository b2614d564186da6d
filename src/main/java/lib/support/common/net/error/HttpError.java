/*
 * Checked error of a failed request: a short message, with Volley's error kept as the cause.
 */
package lib.support.common.net.error;

public class HttpError extends Exception {
    public HttpError(String message, Throwable cause) {
        super(message, cause);
    }
}
