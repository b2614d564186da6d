/*
 * Sets the emulated SIM operator, starts the SDK with the one-key game key, and runs
 * OperateApi.login through to the operator's auth page. After the agreement dialog the SDK starts
 * the auth page from the application, so the test takes that intent from the application's shadow
 * and builds the activity itself with Robolectric. Ticking the privacy box and pressing login
 * completes the flow. The listener's code and player are then checked against getCurrentUser, and
 * the auth page must be finishing.
 */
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

import testsupport.Dialogs;
import testsupport.Sdk;

/**
 * One-key login as OperateApi.login runs it for a game whose server turns it on (ONEKEY_GAME_KEY
 * in game.properties): the SIM's operator (China Mobile here) signs its number in on the
 * operator's auth page, and the token exchange with the game's server gives the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OneKeyLoginTest {
    /**
     * Fields rather than locals, because the login lambda assigns user and a lambda cannot assign
     * a local variable.
     */
    private final List<Integer> codes = new ArrayList<>();
    private User user;

    @Test
    public void theOperatorsAuthPageSignsTheNumberIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before Sdk.start and login, so the flow finds a SIM operator when it runs.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
        Activity activity = Sdk.start("ONEKEY_GAME_KEY");

        OperateApi.login(activity, (success, code, player) -> {
            codes.add(code);
            user = player;
        });
        Dialogs.tap(Dialogs.awaitShown("m4399_id_tv_positive", "同意"), "m4399_id_tv_positive");
        // peek leaves the intent queued, so the next line can still take it with
        // getNextStartedActivity.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent page = shadowOf(app).getNextStartedActivity();
        // setup() takes the activity through create, start and resume, so its views exist before
        // findViewById.
        Activity authPage = Robolectric.buildActivity(GenLoginAuthActivity.class, page).setup().get();
        ((CheckBox) authPage.findViewById(ResUtils.id("umcsdk_privacy_checkbox"))).setChecked(true);
        authPage.findViewById(ResUtils.id("umcsdk_login_btn")).performClick();

        await(() -> !codes.isEmpty());
        // Both the listener's player and OperateApi.getCurrentUser are checked, so the login is
        // shown to be stored and not only reported.
        assertEquals(16, (int) codes.get(0));
        assertEquals("100138000", user.getUid());
        assertEquals("m13800138000", user.getName());
        assertEquals("100138000", OperateApi.getCurrentUser().getUid());
        assertEquals("m13800138000", OperateApi.getCurrentUser().getName());
        assertTrue(authPage.isFinishing());
    }
}
