/*
 * Opens two screens from the ActivityTracker singleton on a game activity with a signed-in player.
 * Each is checked through the latest dialog: its class, that it is showing, and the URL its web
 * view last loaded. The user center is cancelled before the account center opens, so only the
 * second one is left showing when it is checked.
 */
package cn.m4399.operate.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Player;
import testsupport.Views;

/**
 * OperateApi.showPersonalCenter and openAccountCenter as they reach the tracker: the user center
 * with its page, and the account center's page under its title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PersonalAndAccountCenterTest {

    @Test
    public void thePersonalCenterAndTheAccountCenterShowTheirPages() throws Exception {
        Activity game = Player.aliceOnTheGame();
        // The personal center is a field read directly, while the account center comes through a
        // getter; both take the game activity to show on.
        ActivityTracker.getInstance().personalCenter.show(game);
        Dialog center = ShadowDialog.getLatestDialog();
        assertTrue(center instanceof UserCenterDialog && center.isShowing());
        // Player.page finds the web view inside the dialog, and its shadow records the last URL
        // loaded into it.
        assertEquals("https://m.api.example/usercenter/index.html", shadowOf(Player.page(center)).getLastLoadedUrl());
        center.cancel();

        ActivityTracker.getInstance().getAccountCenter().open(game);
        Dialog account = ShadowDialog.getLatestDialog();
        assertTrue(account instanceof UserCenterHtmlDialog && account.isShowing());
        // The title is searched for among every text in the dialog's window, not just the page.
        assertTrue(Views.texts(account.getWindow().getDecorView()).contains("账号中心"));
        assertEquals("https://m.api.example/usercenter/account.html", shadowOf(Player.page(account)).getLastLoadedUrl());
    }
}
