// A plain stand-in for the China Telecom one-key sign-in SDK (its auth view settings), written for this project from its callers; not the vendor's code.
package cn.com.chinatelecom.account.sdk;

/**
 * Which views of the app's auth page the SDK drives, by id: where the masked number goes, the
 * login button, the privacy box, and the back view.
 */
public class AuthViewConfig {
    final int phoneViewId;
    final int loginButtonId;
    final int privacyCheckBoxId;
    final int backViewId;

    public AuthViewConfig(int phoneViewId, int loginButtonId, int privacyCheckBoxId, int backViewId) {
        this.phoneViewId = phoneViewId;
        this.loginButtonId = loginButtonId;
        this.privacyCheckBoxId = privacyCheckBoxId;
        this.backViewId = backViewId;
    }
}
