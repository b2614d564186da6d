/*
 * Logs in as bob, who the server already knows as verified, and clears any dialog the login left
 * open. It then runs AuthLauncher and BindPhoneManager.queryState one after the other. Their
 * callbacks append to one ordered list, so the first entry must be authentication code 50 and the
 * second must be the BOUND phone state.
 */
package cn.m4399.operate.main;

import static org.junit.Assert.assertEquals;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;

import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.main.authenticate.AuthLauncher;
import cn.m4399.operate.main.bindphone.BindPhoneManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import testsupport.Sdk;

/**
 * Authentication as OperateApi.authenticate calls it, for a player the server already knows as
 * verified (code 50), and the phone-binding state as OperateApi.bindPhoneState reads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthenticateAndPhoneStateTest {
    /**
     * Both callbacks append here in the order they complete, so entry 0 is authentication and
     * entry 1 is the phone state.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void aVerifiedPlayerPassesAndHisBoundPhoneIsReported() throws Exception {
        Activity activity = Sdk.start();
        List<AlResult<UserModel>> results = new ArrayList<>();
        AccountLauncher.startLogin(activity, 10, results::add);
        // The login page gets an answer with code 200 and a ticket naming bob.
        Sdk.handInLoginResult(Sdk.agreeAndOpenNextPage(activity), "{\"code\":200,\"state\":\"ticket:bob\"}");
        await(() -> !results.isEmpty());
        // Whatever dialog the login left open is dismissed, so it cannot cover the authentication
        // flow that follows.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }

        // No dialog is expected here, because the server already knows bob as verified and returns
        // code 50.
        new AuthLauncher().launch(activity, (code, message) -> events.add("auth " + code));
        await(() -> !events.isEmpty());
        assertEquals("auth 50", events.get(0));

        BindPhoneManager.queryState((code, message) -> events.add("phone " + code));
        await(() -> events.size() == 2);
        assertEquals("phone " + BindPhoneManager.BOUND, events.get(1));
    }
}
