package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import cn.m4399.operate.support.ResUtils;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import testsupport.Sdk;

/**
 * One-key login as QuickLoginFlow runs it: the SIM's operator (China Mobile here) signs its number
 * in on the operator's auth page, and the token exchange with the game's server gives the account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OneKeyLoginTest {
    private final List<String> events = new ArrayList<>();
    private AuthResult auth;

    @Test
    public void theOperatorsAuthPageSignsTheNumberIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
        Activity activity = Sdk.start();

        OneKeyFacade.init(new Options().setContext(app), new OneKeyParams().setAppKey("client-140001"),
                (code, message) -> events.add("init " + code));
        await(() -> events.contains("init 0"));
        OneKeyFacade.checkSupport((code, message) -> events.add("support " + code));
        await(() -> events.contains("support 0"));

        OneKeyFacade.login(activity, (code, message, result) -> {
            events.add("login " + code);
            auth = result;
        }, (phone, accounts) -> events.add("choose " + phone), new LoginOptions());
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent page = shadowOf(app).getNextStartedActivity();
        Activity authPage = Robolectric.buildActivity(GenLoginAuthActivity.class, page).setup().get();
        ((CheckBox) authPage.findViewById(ResUtils.id("umcsdk_privacy_checkbox"))).setChecked(true);
        authPage.findViewById(ResUtils.id("umcsdk_login_btn")).performClick();

        await(() -> events.contains("login 0"));
        assertEquals("100138000", auth.getUserId());
        assertTrue(auth.getRefreshToken().startsWith("rt-"));
        assertTrue(authPage.isFinishing());
    }
}
