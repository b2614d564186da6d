/*
 * Covers the path from dropping the ball on the bottom strip to its return. The drop raises
 * HideReminderDialog, and its positive button removes the ball and shows a hint view found by tag
 * in the game's content view. A second player's sign-in on the same activity must then bring the
 * ball back.
 */
package cn.m4399.operate.extension.fab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.account.AccountLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Dialogs;
import testsupport.Player;
import testsupport.Views;

/**
 * Hiding the ball: dropped on the strip at the bottom, the player is asked (HideReminderDialog);
 * "hide" takes the ball off the game's screen and a line says so. A logout (as OperateApi.logout
 * calls it) clears it, and the next player's login brings the ball back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HideBallTest extends FloatBallTestBase {

    @Test
    public void aBallDroppedOnTheStripIsHiddenUntilTheNextLogin() throws Exception {
        Activity game = Player.aliceOnTheGame();
        // The path ends at (147, 348), a point expected to lie on the hide strip at the bottom.
        drag(ball(game), new int[]{30, 235}, new int[]{80, 300}, new int[]{147, 348});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof HideReminderDialog && dialog.isShowing());
        assertTrue(Views.texts(dialog.getWindow().getDecorView()).contains("隐藏悬浮球"));

        Dialogs.tap(dialog, "m4399_id_tv_positive");
        assertFalse(dialog.isShowing());
        assertNull(ball(game));
        // The hint is looked up by its tag under android.R.id.content, so it lives in the game's
        // own view tree rather than in a window of its own.
        TextView hint = game.findViewById(android.R.id.content).findViewWithTag("m4399_ope_fab_hint");
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("悬浮球已隐藏，下次进入游戏时恢复显示", hint.getText().toString());

        // The agreement flag is switched off before bob signs in, and the ball's return is checked
        // right after that sign-in on the same activity.
        AccountLauncher.setNeedAgree(false);
        Player.signIn(game, "bob");
        assertNotNull(ball(game));
    }
}
