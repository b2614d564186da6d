/*
 * Drives one player through OperateApi.login and then two failing logins through AccountLauncher,
 * all answered by StubServerProcess. The first login agrees, opens the web page and hands in a
 * ticket; the listener must get code 16 with uid 30001 and name alice, the SDK must report her
 * signed in, and the notice dialog is dismissed. setNeedAgree(false) must then leave her logged
 * out with Sdk.logouts at 1. A login page destroyed without a result yields code 18, and an
 * alternate login handing in a ticket for nobody yields 25.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import testsupport.Dialogs;
import testsupport.Sdk;

/**
 * Login as OperateApi.login calls it: the agreement, the web login page whose script hands in the
 * result, the game's listener told who signed in, the notice after login, logout; a closed page and
 * a refused ticket reach the caller with their codes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebLoginTest {
    /**
     * Collects the AlResults of the AccountLauncher logins; it is cleared before each one, so
     * index 0 is that login's own result.
     */
    private final List<AlResult<UserModel>> results = new ArrayList<>();

    @Test
    public void loginNoticeLogoutAndFailedLogins() throws Exception {
        Activity activity = Sdk.start();
        List<User> users = new ArrayList<>();
        OperateApi.login(activity, (success, code, user) -> {
            assertEquals(16, code);
            users.add(user);
        });
        Activity page = Sdk.agreeAndOpenNextPage(activity);
        Sdk.handInLoginResult(page, "{\"code\":200,\"state\":\"ticket:alice\"}");
        await(() -> !users.isEmpty());
        assertEquals("30001", users.get(0).getUid());
        assertEquals("alice", users.get(0).getName());
        assertEquals("30001", OperateApi.getCurrentUser().getUid());
        assertTrue(OperateCenter.getInstance().isLogin());
        Dialogs.awaitShown("m4399_ope_id_atv_title", "系统公告").dismiss();

        // Besides clearing the agreement flag, this call is what ends the session here: the
        // asserts after it expect the player logged out and exactly one logout reported.
        AccountLauncher.setNeedAgree(false);
        assertFalse(OperateCenter.getInstance().isLogin());
        assertEquals("", OperateApi.getCurrentUser().getUid());
        assertEquals(1, Sdk.logouts);

        results.clear();
        AccountLauncher.startLogin(activity, 10, results::add);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Builds the page from the intent startLogin sent, then finishes and destroys it without
        // handing in any result, which is the case code 18 reports.
        ActivityController<OperateActivity> closed = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        closed.get().finish();
        closed.pause().stop().destroy();
        await(() -> !results.isEmpty());
        assertEquals(18, results.get(0).code());

        results.clear();
        AccountLauncher.startAlternateLogin(activity, 20, results::add);
        Sdk.handInLoginResult(Sdk.agreeAndOpenNextPage(activity), "{\"code\":200,\"state\":\"ticket:nobody\"}");
        await(() -> !results.isEmpty());
        assertEquals(25, results.get(0).code());
    }
}
