/*
 * Logs frank in twice, and each time the real-name popup titled "实名认证" appears. On the first
 * login, the negative button must close the popup, end the session and count one logout. On the
 * second, the positive button opens a new login page on the activity that ActivityTracker holds;
 * handing in alice's ticket there must close the popup and make uid 30001 the tracked user.
 */
package cn.m4399.operate.antiaddiction.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.ActivityTracker;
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
 * The real-name popup of the anti-addiction check after login: "退出游戏" (exit_game) logs the
 * player out, "切换账号" (switch_account) signs another player in and closes the popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AntiInfoPopupTest {

    @Test
    public void exitLogsOutAndSwitchAccountSignsAnotherPlayerIn() throws Exception {
        Activity activity = Sdk.start();
        List<AlResult<UserModel>> results = new ArrayList<>();
        Sdk.login(activity, "frank", results);
        Dialog info = Dialogs.awaitShown("m4399_id_tv_title", "实名认证");
        Dialogs.tap(info, "m4399_id_tv_negative");
        assertFalse(info.isShowing());
        assertFalse(OperateCenter.getInstance().isLogin());
        assertEquals(1, Sdk.logouts);

        // The same results list is reused, so it already holds entries; the asserts after this
        // point read the tracked user, not the list.
        Sdk.login(activity, "frank", results);
        Dialog again = Dialogs.awaitShown("m4399_id_tv_title", "实名认证");
        Dialogs.tap(again, "m4399_id_tv_positive");
        Sdk.handInLoginResult(Sdk.openNextPage(ActivityTracker.getInstance().getActivity()),
                "{\"code\":200,\"state\":\"ticket:alice\"}");
        // await polls until the popup is gone, since the login answer can arrive after the hand-in
        // call returns.
        await(() -> !again.isShowing());
        // uid 30001 comes from alice's ticket, so this shows that the tracked user was replaced
        // after the switch.
        assertEquals("30001", ActivityTracker.getInstance().getUser().uid);
    }
}
