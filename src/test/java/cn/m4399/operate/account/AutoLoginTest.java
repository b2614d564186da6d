package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;

import cn.m4399.operate.UserStorage;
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
 * Auto-login with the user saved at the last login, and with a state the server no longer knows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoLoginTest {
    private final List<AlResult<UserModel>> results = new ArrayList<>();

    @Test
    public void aSavedUserLogsInAgainAndADeadStateFails() throws Exception {
        Activity activity = Sdk.start();
        AccountLauncher.startLogin(activity, 10, results::add);
        Sdk.handInLoginResult(Sdk.agreeAndOpenNextPage(activity), "{\"code\":200,\"state\":\"ticket:bob\"}");
        await(() -> !results.isEmpty());
        Dialogs.awaitShown("m4399_ope_id_atv_title", "系统公告").dismiss();

        UserModel saved = UserStorage.load(UserModel.class);
        results.clear();
        AccountLauncher.loginWithModel(activity, saved, 1, results::add);
        await(() -> !results.isEmpty());
        assertEquals(16, results.get(0).code());
        assertEquals(saved.uid, results.get(0).data().uid);

        UserModel dead = new UserModel();
        dead.uid = saved.uid;
        dead.state = "expired";
        results.clear();
        AccountLauncher.loginWithModel(activity, dead, 1, results::add);
        await(() -> !results.isEmpty());
        assertFalse(results.get(0).success());
    }
}
