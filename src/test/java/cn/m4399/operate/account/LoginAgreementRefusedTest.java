/*
 * Starts a login and taps the agreement dialog's negative button; the callback then arrives with
 * code 24 and no success.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import testsupport.Dialogs;
import testsupport.Sdk;

/**
 * A login whose agreement the player refuses reaches the caller with code 24.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginAgreementRefusedTest {
    private final List<AlResult<UserModel>> results = new ArrayList<>();

    @Test
    public void refusingTheAgreementGives24() throws Exception {
        Activity activity = Sdk.start();
        AccountLauncher.startLogin(activity, 10, results::add);
        // The dialog is found by its negative button's text, and that same button is tapped.
        Dialogs.tap(Dialogs.awaitShown("m4399_id_tv_negative", "不同意"), "m4399_id_tv_negative");
        // The answer comes through the callback, so the test waits for an entry before reading it.
        await(() -> !results.isEmpty());
        assertEquals(24, results.get(0).code());
        assertFalse(results.get(0).success());
    }
}
