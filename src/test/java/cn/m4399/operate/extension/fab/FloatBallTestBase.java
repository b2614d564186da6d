/*
 * Helpers that observe and touch the float ball the way a player would, shared by the fab tests.
 * ball() finds the ball's window among those Robolectric's window manager holds, and windowX reads
 * its position from its window layout params. drag and tap send raw touch events straight to the
 * ball's view. Each helper idles the main looper after acting, so callers can assert right away
 * without waiting themselves.
 */
package cn.m4399.operate.extension.fab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/**
 * The float ball as the player sees and touches it: its window over the game, the red dot it
 * draws, a finger's drag or tap.
 */
abstract class FloatBallTestBase {

    /** The ball's window on the game's screen once the main looper has run, or null when it is not there. */
    static View ball(Activity game) {
        // Idling first applies any window adds, removals or visibility changes still posted on the
        // main thread.
        shadowOf(Looper.getMainLooper()).idle();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            // Only an attached, visible FloatBallView counts, so a ball that was removed, detached
            // or hidden reads as null.
            if (view instanceof FloatBallView && view.isAttachedToWindow() && view.getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        return null;
    }

    /**
     * Reads x from the WindowManager.LayoutParams the ball was added with; the cast fails if the
     * view sits in an ordinary layout instead.
     */
    static int windowX(View ball) {
        return ((WindowManager.LayoutParams) ball.getLayoutParams()).x;
    }

    /**
     * Draws the ball into an offscreen bitmap, whose size must be nonzero for createBitmap to
     * succeed. The check is true only when the first recorded circle was painted opaque red (ARGB
     * 0xFFFF0000).
     */
    static boolean redDot(View ball) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(ball.getWidth(), ball.getHeight(), Bitmap.Config.ARGB_8888));
        ball.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        return drawn.hasDrawnCircle() && drawn.getDrawnCircle(0).paint.getColor() == 0xFFFF0000;
    }

    /** A finger put on the ball, moved through the points (screen coordinates) and lifted. */
    static void drag(View ball, int[]... points) {
        // points[0] is the down point and the last point is the lift, so at least one point is
        // required; with exactly one, the call is a press and release with no move.
        touch(ball, MotionEvent.ACTION_DOWN, points[0]);
        for (int i = 1; i < points.length; i++) {
            touch(ball, MotionEvent.ACTION_MOVE, points[i]);
            // Idling after each move lets the ball apply that move's position before the next
            // event arrives.
            shadowOf(Looper.getMainLooper()).idle();
        }
        touch(ball, MotionEvent.ACTION_UP, points[points.length - 1]);
        // One extra second of looper time lets delayed work, such as the snap to the edge or a
        // question shown after the drop, finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void tap(View ball) {
        // The tap lands 10 px inside the window's top-left corner, in screen coordinates, so it
        // stays on the ball wherever it has snapped.
        int[] point = {windowX(ball) + 10, ((WindowManager.LayoutParams) ball.getLayoutParams()).y + 10};
        touch(ball, MotionEvent.ACTION_DOWN, point);
        touch(ball, MotionEvent.ACTION_UP, point);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View ball, int action, int[] point) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and meta state is 0; no gesture history is carried
        // between events.
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, action, point[0], point[1], 0));
    }
}
