/*
 * Drives the authentication launcher three times, and each launch goes through
 * loginAndAuthenticate. That helper signs a player in, closes the announcement that follows login,
 * resets the shared codes list and then launches. Every launch reports into that one list, so each
 * assertion reads codes.get(0) for the launch just made. AccountLauncher.setNeedAgree(false) is
 * called between cases. The last launch runs without a new login, to see what the same player gets
 * when asked again.
 */
package cn.m4399.operate.main.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import cn.m4399.operate.account.AccountLauncher;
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
 * Authentication as OperateApi.authenticate calls it: a game with no real-name dialog configured
 * for the player gives 57; signing out while the dialog shows gives 56; a player who skips the
 * dialog gets 53, and 53 again at once later.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthenticateSkipAndMissingConfigTest {
    /**
     * Codes from the callback of the current launch, in arrival order. The list is cleared before
     * every launch, so index 0 always belongs to the latest launch.
     */
    private final List<Integer> codes = new ArrayList<>();

    /**
     * Waits for the login result and dismisses the announcement that each login shows before
     * launching, so the launch starts with no announcement open.
     */
    private void loginAndAuthenticate(Activity activity, String username) throws Exception {
        List<AlResult<UserModel>> results = new ArrayList<>();
        Sdk.login(activity, username, results);
        await(() -> !results.isEmpty());
        Dialogs.awaitShown("m4399_ope_id_atv_title", "系统公告").dismiss();
        // Cleared after the login and before the launch, so no earlier code can sit at index 0.
        codes.clear();
        new AuthLauncher().launch(activity, (code, message) -> codes.add(code));
    }

    @Test
    public void missingConfigSignOutAndASkipThatLasts() throws Exception {
        Activity activity = Sdk.start();
        loginAndAuthenticate(activity, "carol");
        // Only this case waits for its code, because no dialog appears whose showing could mark
        // the point to check.
        await(() -> !codes.isEmpty());
        assertEquals(57, (int) codes.get(0));
        AccountLauncher.setNeedAgree(false);

        loginAndAuthenticate(activity, "dave");
        Dialog dialog = Dialogs.awaitShown("m4399_id_tv_title", "实名认证");
        // Called while the dialog is up. The next line reads codes without waiting, so 56 must be
        // delivered, and the dialog closed, during this call.
        AccountLauncher.setNeedAgree(false);
        assertEquals(56, (int) codes.get(0));
        assertFalse(dialog.isShowing());

        loginAndAuthenticate(activity, "dave");
        // The skip is a tap on the dialog's skip button. Its code arrives later, hence the await.
        Dialogs.tap(Dialogs.awaitShown("m4399_id_tv_title", "实名认证"), "m4399_ope_auth_logic_skip_btn");
        await(() -> !codes.isEmpty());
        assertEquals(53, (int) codes.get(0));

        codes.clear();
        // Launched again with no new login and read with no await. The skip is remembered for this
        // player, so the launcher answers synchronously.
        new AuthLauncher().launch(activity, (code, message) -> codes.add(code));
        assertEquals(53, (int) codes.get(0));
    }
}
