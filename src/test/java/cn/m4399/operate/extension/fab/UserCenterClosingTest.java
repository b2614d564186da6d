package cn.m4399.operate.extension.fab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.support.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Player;

/**
 * The player closes the user center the ball opened by a tap beside its sheet, or, once its page
 * has loaded, by its close handle; either way the ball comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserCenterClosingTest extends FloatBallTestBase {

    @Test
    public void aTapBesideTheSheetOrOnItsHandleClosesIt() throws Exception {
        Activity game = Player.aliceOnTheGame();
        tap(ball(game));
        Dialog center = ShadowDialog.getLatestDialog();
        assertTrue(center.isShowing());
        View decor = center.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(center.isShowing());

        tap(ball(game));
        assertTrue(center.isShowing());
        WebView page = Player.page(center);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        center.findViewById(ResUtils.id("m4399_ope_id_iv_close")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(center.isShowing());
        assertNotNull(ball(game));
    }
}
