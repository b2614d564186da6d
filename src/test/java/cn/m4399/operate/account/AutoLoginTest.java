/*
 * Logs bob in through AccountLauncher with a stubbed page result, then imitates a new process by
 * resetting in-memory state with reflection and starting the SDK again. The second init signs the
 * saved player in without starting any activity, and Sdk's init count and init user record it. A
 * model with the saved uid but state "expired" is then refused by loginWithModel. After logout and
 * one more restart, the third init reports an empty uid and no login.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.UserStorage;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import testsupport.Dialogs;
import testsupport.Sdk;

/**
 * The player saved at the last login is signed in again by the next process's init, without a
 * page; a state the server no longer knows fails; a player who logged out stays signed out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoLoginTest {
    /**
     * Reused across logins; cleared before the expired-state login so that results.get(0) is that
     * call's answer.
     */
    private final List<AlResult<UserModel>> results = new ArrayList<>();

    @Test
    public void aSavedUserLogsInAgainAndADeadStateFails() throws Exception {
        Activity activity = Sdk.start();
        AccountLauncher.startLogin(activity, 10, results::add);
        Sdk.handInLoginResult(Sdk.agreeAndOpenNextPage(activity), "{\"code\":200,\"state\":\"ticket:bob\"}");
        await(() -> !results.isEmpty());
        // The notice dialog shown after the login is dismissed before the stored model is read.
        Dialogs.awaitShown("m4399_ope_id_atv_title", "系统公告").dismiss();

        // Read back from storage after the login, so it is what the next process will find.
        UserModel saved = UserStorage.load(UserModel.class);
        restart();
        Activity game = Sdk.start();
        // Sdk.start has now run init twice, once at the top and once after restart, so the wait is
        // for 2; the third start below waits for 3.
        await(() -> Sdk.initsFinished == 2);
        assertEquals(saved.uid, Sdk.initUser.getUid());
        assertEquals("bob", Sdk.initUser.getName());
        assertEquals(saved.uid, OperateApi.getCurrentUser().getUid());
        // No page is started: the saved login signs in on its own.
        assertNull(shadowOf(game).getNextStartedActivity());

        UserModel dead = new UserModel();
        dead.uid = saved.uid;
        dead.state = "expired";
        results.clear();
        // Uses the first activity, which is still running.
        AccountLauncher.loginWithModel(activity, dead, 1, results::add);
        await(() -> !results.isEmpty());
        assertFalse(results.get(0).success());

        OperateApi.logout();
        restart();
        Sdk.start();
        await(() -> Sdk.initsFinished == 3);
        // The init user is still reported after logout, with an empty uid rather than the saved
        // one.
        assertEquals("", Sdk.initUser.getUid());
        assertFalse(OperateApi.isUserLogged());
    }

    /** The SDK's memory as a new process has it; what is saved on the device stays. */
    private static void restart() throws Exception {
        // getDeclaredField throws NoSuchFieldException if "accounts", "user" or "inited" is
        // renamed, so these names must track the SDK's fields.
        Field accounts = ActivityTracker.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        Object manager = accounts.get(ActivityTracker.getInstance());
        Field user = manager.getClass().getDeclaredField("user");
        user.setAccessible(true);
        // An empty UserModel replaces the manager's player in memory only; UserStorage still holds
        // the saved one.
        user.set(manager, new UserModel());
        Field inited = SdkInitializer.class.getDeclaredField("inited");
        inited.setAccessible(true);
        // The receiver is null because inited is static; with it false, the next Sdk.start runs a
        // full init.
        inited.set(null, false);
    }
}
