// A plain stand-in for the China Telecom one-key sign-in SDK's auth page, written for this project from its callers; not the vendor's code.
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;

import cn.com.chinatelecom.account.sdk.CtAuth;

/**
 * The auth page: shows the app's auth view (CtAuth.attach); back cancels, and the app closes it.
 */
public class AuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CtAuth.getInstance().attach(this);
    }

    @Override
    public void onBackPressed() {
        CtAuth.getInstance().cancel();
    }
}
