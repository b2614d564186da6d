/*
 * Logs grace in, which brings up the play-time limit popup titled "健康游戏提示", and taps both of its
 * buttons in turn. The negative button must open a dialog offering "下载" and leave the popup up;
 * the positive button must close the popup, end the session and count one logout.
 */
package cn.m4399.operate.antiaddiction.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import cn.m4399.operate.OperateCenter;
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
 * The play-time limit popup of the anti-addiction check after login: "去游戏盒" (go_to_gamebox)
 * offers the game box's download where it is not installed, "退出游戏" (exit_game) logs out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AntiAgaPopupTest {

    @Test
    public void goToGameBoxOffersItsDownloadAndExitLogsOut() throws Exception {
        Activity activity = Sdk.start();
        List<AlResult<UserModel>> results = new ArrayList<>();
        Sdk.login(activity, "grace", results);
        Dialog aga = Dialogs.awaitShown("m4399_id_tv_title", "健康游戏提示");

        Dialogs.tap(aga, "m4399_id_tv_negative");
        Dialogs.awaitShown("m4399_id_tv_positive", "下载").dismiss();

        // The same popup is tapped a second time, which relies on the negative tap having left it
        // showing.
        Dialogs.tap(aga, "m4399_id_tv_positive");
        assertFalse(aga.isShowing());
        assertFalse(OperateCenter.getInstance().isLogin());
        assertEquals(1, Sdk.logouts);
    }
}
