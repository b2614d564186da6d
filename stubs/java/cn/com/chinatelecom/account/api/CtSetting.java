// A plain stand-in for the China Telecom one-key sign-in SDK (its request settings), written for this project from its callers; not the vendor's code.
package cn.com.chinatelecom.account.api;

/**
 * The timeouts of a request, in milliseconds; the stand-in answers at once.
 */
public class CtSetting {
    private final int connectTimeout;
    private final int readTimeout;
    private final int totalTimeout;

    public CtSetting(int connectTimeout, int readTimeout, int totalTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.totalTimeout = totalTimeout;
    }
}
