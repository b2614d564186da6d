/*
 * Exercises the hide question's other choices. The no-reminder box is ticked first, and then
 * cancel is tapped. Cancel must keep the ball, while the remembered choice makes a second drop
 * hide the ball with no new question.
 */
package cn.m4399.operate.extension.fab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import cn.m4399.operate.support.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Dialogs;
import testsupport.Player;

/**
 * The hide question's other answers: "cancel" puts the ball back on the game's screen, and once
 * "no reminder" is ticked the next drop hides the ball without asking.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HideReminderChoicesTest extends FloatBallTestBase {
    /**
     * Each drag presses at (30, 235), so the ball must be under that point when the drag starts.
     */
    private static final int[][] TO_THE_STRIP = {{30, 235}, {80, 300}, {147, 348}};

    @Test
    public void cancelKeepsTheBallAndNoReminderStopsTheQuestion() throws Exception {
        Activity game = Player.aliceOnTheGame();
        drag(ball(game), TO_THE_STRIP);
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question instanceof HideReminderDialog && question.isShowing());
        // The box is ticked before cancel is tapped; the assertions below show the choice is kept
        // even though this answer was cancel.
        question.findViewById(ResUtils.id("m4399_fab_hide_no_reminder")).performClick();
        Dialogs.tap(question, "m4399_id_tv_negative");
        assertFalse(question.isShowing());
        assertNotNull(ball(game));

        drag(ball(game), TO_THE_STRIP);
        // The latest dialog is still the first question, which proves the second drop showed no
        // new dialog.
        assertSame(question, ShadowDialog.getLatestDialog());
        assertNull(ball(game));
    }
}
