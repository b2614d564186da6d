/*
 * Puts alice on the game through Player and reads the ball's tips. It does this by drawing the
 * WindowBubbleView from the game window manager's views into a bitmap canvas and collecting the
 * text drawn. The usage tip must show at once. The clock then runs until the message tip, with the
 * coupon tip seen on the way. A touch on the message tip's "点击查看" must open a UserCenterHtmlDialog
 * showing "信息中心" and loading alice's complaints page. The clock then runs on to the notice tip.
 */
package cn.m4399.operate.extension.fab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.extension.index.UserCenterHtmlDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testsupport.Player;
import testsupport.Views;

/**
 * The tips beside the ball after login, one after another: how to use the ball, alice's coupon in
 * 150 s, her new message, the game's notice. "点击查看" on the message tip opens her information
 * center.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BallTipsTest extends FloatBallTestBase {
    /**
     * Holds every text drawn so far across all draws. This shows that the coupon tip passed by
     * even after the bubble moved on, and it is printed in the timeout message.
     */
    private final List<String> seen = new ArrayList<>();

    @Test
    public void theTipsComeInTurnAndTheMessageTipOpensTheInformationCenter() throws Exception {
        Activity game = Player.aliceOnTheGame();
        View bubble = bubble(game);
        assertTrue(tip(bubble).contains("点击打开个人中心，拖到屏幕下方可以隐藏"));
        ShadowCanvas.TextHistoryEvent look = awaitTip(bubble, "你有一条新消息");
        assertTrue(seen.toString(), seen.contains("2分钟后可领取一张优惠券"));

        long now = SystemClock.uptimeMillis();
        // The touch lands just right of and above the start of "点击查看", because y is the text
        // baseline and the glyphs lie above it; only ACTION_DOWN is sent.
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, look.x + 2, look.y - 2, 0));
        await(() -> ShadowDialog.getLatestDialog() instanceof UserCenterHtmlDialog);
        Dialog center = ShadowDialog.getLatestDialog();
        assertTrue(Views.texts(center.getWindow().getDecorView()).contains("信息中心"));
        assertEquals("https://m.api.example/usercenter/complaints.html?uid=30001",
                shadowOf(Player.page(center)).getLastLoadedUrl());

        awaitTip(bubble, "新服“星辰”今日开启，快来体验");
    }

    /**
     * A null return makes the first drawn call throw NullPointerException when it reads the width.
     */
    private static View bubble(Activity game) {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            if (view instanceof WindowBubbleView) {
                return view;
            }
        }
        return null;
    }

    /** The texts the bubble draws now. */
    private List<ShadowCanvas.TextHistoryEvent> drawn(View bubble) {
        List<ShadowCanvas.TextHistoryEvent> texts = new ArrayList<>();
        // A bubble not yet laid out has no size, and Bitmap.createBitmap rejects zero sizes, so
        // such a bubble reads as drawing nothing.
        if (bubble.getWidth() > 0 && bubble.getHeight() > 0) {
            Canvas canvas = new Canvas(Bitmap.createBitmap(bubble.getWidth(), bubble.getHeight(), Bitmap.Config.ARGB_8888));
            bubble.draw(canvas);
            ShadowLegacyCanvas shadow = Shadow.extract(canvas);
            for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
                texts.add(shadow.getDrawnTextEvent(i));
                seen.add(shadow.getDrawnTextEvent(i).text);
            }
        }
        return texts;
    }

    private List<String> tip(View bubble) {
        List<String> texts = new ArrayList<>();
        for (ShadowCanvas.TextHistoryEvent text : drawn(bubble)) {
            texts.add(text.text);
        }
        return texts;
    }

    /** Lets the clock run until the bubble shows the text; gives the tip's look text. */
    private ShadowCanvas.TextHistoryEvent awaitTip(View bubble, String text) throws Exception {
        // Fifteen seconds of wall time bound the loop. Each turn moves the looper clock 500 ms and
        // sleeps 20 ms for other threads; the 150 s coupon wait, for example, takes 300 turns,
        // about 6 s of sleep.
        long end = System.currentTimeMillis() + 15000;
        while (!tip(bubble).contains(text)) {
            assertTrue("timed out waiting for " + text + ", saw " + seen, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        // Draws again to get "点击查看" with its position; the result is null when the current tip
        // draws no such text.
        for (ShadowCanvas.TextHistoryEvent drawn : drawn(bubble)) {
            if ("点击查看".equals(drawn.text)) {
                return drawn;
            }
        }
        return null;
    }
}
