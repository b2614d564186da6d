/*
 * Drives one signed-in player through the float ball's whole life on a single game activity. The
 * ball first shows at the left edge and gains its red dot once the server's answer arrives. A drag
 * then snaps it to the right edge, and each later tap opens the same UserCenterDialog, which the
 * test closes three different ways in turn. Every check leans on the FloatBallTestBase helpers
 * idling the main looper, so the assertions see the state after posted work has run.
 */
package cn.m4399.operate.extension.fab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.support.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Player;

/**
 * The float ball after login: on the game's screen with the red dot the server gives alice,
 * dragged and snapped to the nearest edge, tapped to open the user center. The user center
 * closes by its page's "close", by a tap beside its sheet, or by its handle once the page has
 * loaded; the ball steps aside while it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FloatBallTest extends FloatBallTestBase {

    @Test
    public void theBallSnapsToAnEdgeAndATapOpensTheUserCenter() throws Exception {
        Activity game = Player.aliceOnTheGame();
        View ball = ball(game);
        assertNotNull(ball);
        // The ball is expected to start at window x 0, the left edge, before any drag.
        assertEquals(0, windowX(ball));
        // The red dot depends on the server's answer, so the check is awaited rather than asserted
        // at once.
        await(() -> redDot(ball));

        // The drop point (200, 240) is expected to lie nearer the right edge, so the snap puts the
        // window's x at screen width minus ball width rather than at 0.
        drag(ball, new int[]{30, 235}, new int[]{100, 235}, new int[]{200, 240});
        int screenWidth = game.getWindow().getDecorView().getWidth();
        assertEquals(screenWidth - ball.getWidth(), windowX(ball));

        tap(ball);
        Dialog center = ShadowDialog.getLatestDialog();
        assertTrue(center instanceof UserCenterDialog && center.isShowing());
        assertEquals("https://m.api.example/usercenter/index.html", shadowOf(Player.page(center)).getLastLoadedUrl());
        // While the center shows, ball() finds no attached, visible FloatBallView, which is how
        // the ball stepping aside is observed.
        assertNull(ball(game));
        Player.performAction(center, "{\"action\":\"close\"}");
        assertFalse(center.isShowing());
        assertNotNull(ball(game));

        // The tap shows the same dialog object again, so the center is reused across openings
        // rather than rebuilt.
        tap(ball);
        assertTrue(center.isShowing());
        // A down and up at (10, 20) on the decor view is expected to fall beside the sheet; idling
        // the looper lets the dismissal that the tap posts run before the check.
        long now = SystemClock.uptimeMillis();
        View sheet = center.getWindow().getDecorView();
        sheet.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        sheet.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(center.isShowing());

        tap(ball);
        WebView page = Player.page(center);
        // Progress 100 marks the page as loaded; the handle's click closes the center only after
        // this.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        center.findViewById(ResUtils.id("m4399_ope_id_iv_close")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(center.isShowing());
        assertNotNull(ball(game));
    }
}
