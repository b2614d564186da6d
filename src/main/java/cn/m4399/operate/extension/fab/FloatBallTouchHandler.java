/*
 * Turns raw touch events on the float ball into drags, taps, long presses and edge snaps.
 * onTouchEvent records the down point and feeds every event to a GestureDetector, which handles
 * taps and long presses. It then either handles drag mode, when the dragging flag is set, or moves
 * the target by the change from the last event once the finger passes the touch slop, and it snaps
 * to an edge on release. EdgeSnapper runs the snap animation and calls onSnapFinished, which
 * reports a release only for gestures that ended with ACTION_UP. startSnap works out which edge
 * the ball overhangs and by how much, and the view reads the result after each move.
 */
package cn.m4399.operate.extension.fab;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cn.m4399.operate.provider.ActivityTracker;

/**
 * Touch handler: move, tap, long-press, snap-to-edge.
 */
class FloatBallTouchHandler implements EdgeSnapper.SnapListener {
    private final GestureDetector detector;
    private final EdgeSnapper snapper;
    private final DraggableTarget target;

    /**
     * Static, so each new handler overwrites it with its own context's scaled touch slop.
     */
    private static int touchSlop; // min drag distance threshold

    /**
     * Raw screen coordinates: the down point for measuring slop, and the last event for the change
     * per move.
     */
    int downRawX, downRawY;
    private int lastRawX, lastRawY;

    /**
     * Set by onSingleTapUp and cleared on ACTION_DOWN; while it is set, the rest of the gesture is
     * consumed without moving.
     */
    private boolean tapped;
    private boolean dragging;
    /**
     * Set on ACTION_UP and cleared in onSnapFinished, so a snap started any other way does not
     * report a release.
     */
    private boolean released;

    // 1: left, 2: right, 3: top, 4: bottom
    int edgeSide = 1;
    /**
     * Output of startSnap, read by FloatBallView right after each move to drive the edge
     * animation.
     */
    int snapOffset;
    float snapProgress;

    FloatBallTouchHandler(DraggableTarget target) {
        this.target = target;
        this.snapper = new EdgeSnapper(target, this);
        touchSlop = ViewConfiguration.get(target.getContext()).getScaledTouchSlop();

        // Only single tap and long press act; the other callbacks return false and do nothing.
        detector = new GestureDetector(target.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent event) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                target.onTap();
                tapped = true;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                    float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                target.onLongPress();
                snapToEdge();
            }

            @Override
            public boolean onFling(MotionEvent event, MotionEvent event2, float velocityX,
                                   float velocityY) {
                return false;
            }
        });
    }

    /**
     * True when more than a quarter of the ball lies past any screen edge. Example with size 100:
     * posX below -25, or posX above width - 75, which puts the ball's right side 25 px past the
     * edge.
     */
    private boolean isOutOfBounds() {
        int posX = target.getPosX();
        int posY = target.getPosY();
        int threshold = target.getSize() / 4;

        return posX < -threshold
                || posX > target.getScreenWidth() - threshold * 3
                || posY < -threshold
                || posY > target.getScreenHeight() - threshold * 3;
    }

    /**
     * True when posX or posY is more than half the ball's size before 0, or more than half the
     * size past the screen width or height.
     */
    private boolean isFarOutOfBounds() {
        int posX = target.getPosX();
        int posY = target.getPosY();
        int threshold = target.getSize() / 2;

        return posX < -threshold
                || posX > target.getScreenWidth() + threshold
                || posY < -threshold
                || posY > target.getScreenHeight() + threshold;
    }

    void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /**
     * Returns the overhang as an edge code, an offset and a progress value. Top is chosen when y
     * <= 0: the offset is y*180/half and the progress is |offset|/180. Example with size 100 (half
     * 50): y = -25 gives offset -90 and progress 0.5. Left uses -x*90/half, so x = -25 gives
     * offset 45 and progress 0.5. Bottom and right use the overhang divided by half. If the ball
     * overhangs nothing, offset and progress stay 0 and edgeSide keeps its last value.
     */
    void startSnap(int x, int y) {
        int size = target.getSize();
        float ratio = 0;
        float half = (float) (size >> 1);

        snapOffset = 0;
        snapProgress = 0;
        if (y > 0) {
            if (y >= target.getScreenHeight() - size) {
                edgeSide = 4;
                ratio = (float) (y - target.getScreenHeight() + size) / half;
            } else if (x <= 0 && y < target.getScreenHeight() * 5 / 6) {
                edgeSide = 1;
                snapOffset = (int) (-x * 90.0f / half);
                ratio = (float) Math.abs(snapOffset) / 90;
            } else if (x >= target.getScreenWidth() - size) {
                edgeSide = 2;
                snapOffset = (int) ((x - target.getScreenWidth() - size) * (-90.0f) / half);
                ratio = (float) (x - target.getScreenWidth() + size) / half;
            } else {
                return;
            }
        } else {
            edgeSide = 3;
            snapOffset = (int) (y * 180.0f / half);
            ratio = (float) Math.abs(snapOffset) / 180;
        }
        snapProgress = ratio;
    }

    boolean onTouchEvent(MotionEvent event) {
        // A new touch stops any snap or pending hide and restores full opacity, so a tucked-away
        // ball comes back fully visible as soon as it is touched.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            snapper.stopScroll();
            target.setTouchPressed(false);
            downRawX = lastRawX = (int) event.getRawX();
            downRawY = lastRawY = (int) event.getRawY();
            tapped = false;
            target.setAlpha(255);
        }
        detector.onTouchEvent(event);
        if (tapped) {
            return true;
        }

        // In drag mode the finger does not move the ball: once past the slop, each event snaps it
        // and reports drag mode as on.
        if (dragging) {
            if (Math.max(Math.abs(event.getRawX() - downRawX),
                    Math.abs(event.getRawY() - downRawY)) > touchSlop) {
                snapToEdge();
                target.onDragModeChanged(true);
            }
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            final int rawX = (int) event.getRawX();
            final int rawY = (int) event.getRawY();
            final int diffX = rawX - lastRawX;
            final int diffY = rawY - lastRawY;

            // Updated even while the finger is still within the slop, so the first move past the
            // slop applies only the latest change, not the whole distance so far.
            lastRawX = rawX;
            lastRawY = rawY;

            // The slop is checked against the down point using the larger of the two axis
            // distances. Example with slop 8: dx 10 and dy 3 gives 10 > 8, so the ball moves.
            boolean moveCondition =
                    (Math.max(Math.abs(rawX - downRawX),
                            Math.abs(rawY - downRawY)) > touchSlop);

            if (moveCondition && !isFarOutOfBounds()) {
                //update local ball position
                target.moveBy(diffX, diffY);
                target.notifyMove(target.getPosX(), target.getPosY());
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Only ACTION_UP starts the release snap and sets released; other actions such as
            // cancel are not handled here.
            released = true;
            target.onDragModeChanged(false);
            snapToEdge();
        }
        return true;
    }

    void snapToEdge() {
        snapper.snapToNearestEdge();
    }

    @Override
    public void onSnapFinished() {
        // Tells the target about the release only when the current user is valid; the flag is
        // cleared either way so it never carries over to a later snap.
        if (released) {
            if (ActivityTracker.getInstance().getUser().isValid()) {
                target.onReleased();
            }
            released = false;
        }
    }

    void stopSnap() {
        snapper.cancelSnap();
    }
}
