/*
 * Logs erin in, then follows the tip dialog "温馨提示" into the visitor popup "游客模式". While the popup
 * shows, the login callback must not have run yet. The popup's negative button, labelled "继续体验",
 * must then let the login finish with code 16 for uid 30005 and close the popup.
 */
package cn.m4399.operate.antiaddiction.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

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
 * The anti-addiction check after login for a visitor: the tip, then the visitor popup, whose
 * "continue" (exit_popup) checks again and lets the login finish.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AntiTipAndVisitorPopupTest {

    @Test
    public void theTipLeadsToTheVisitorPopupWhichLetsTheLoginFinish() throws Exception {
        Activity activity = Sdk.start();
        List<AlResult<UserModel>> results = new ArrayList<>();
        Sdk.login(activity, "erin", results);

        Dialogs.tap(Dialogs.awaitShown("m4399_id_tv_title", "温馨提示"), "m4399_id_tv_positive");
        Dialog visitor = Dialogs.awaitShown("m4399_id_tv_title", "游客模式");
        // The list is empty here because the login is held until the visitor popup is answered; a
        // result at this point would mean the check was passed over.
        assertTrue(results.isEmpty());
        assertEquals("继续体验", Dialogs.text(visitor, "m4399_id_tv_negative"));
        Dialogs.tap(visitor, "m4399_id_tv_negative");

        await(() -> !results.isEmpty());
        assertEquals(16, results.get(0).code());
        assertEquals("30005", results.get(0).data().uid);
        assertFalse(visitor.isShowing());
    }
}
