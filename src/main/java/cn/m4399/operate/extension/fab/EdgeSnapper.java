/*
 * Animates the draggable target to a screen edge with a Scroller, then tucks it half off that edge
 * after a pause. snapToNearestEdge picks the edge and the distance. startScroll arms the Scroller
 * and posts this runnable, and run moves the view by the change in offset each animation frame
 * until the Scroller finishes. The scrolling flag tells the two phases apart. When a snap
 * finishes, a hide is scheduled 3000 ms later and the listener is told; when a hide finishes, the
 * pressed state is restored. stopScroll runs before every new scroll, so frames and hide timers
 * from an earlier scroll never overlap a new one.
 */
package cn.m4399.operate.extension.fab;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

class EdgeSnapper implements Runnable {
    private final Scroller scroller;
    private boolean active;
    private boolean scrolling;
    private final DraggableTarget view;
    private final SnapListener listener;

    /**
     * Last Scroller position already applied to the view, so run moves it only by the difference;
     * both are reset to 0 because every scroll starts from (0,0).
     */
    private int lastScrollX;
    private int lastScrollY;
    private static final int SNAP_MIN_DURATION = 100; // minimum snap animation time

    interface SnapListener {
        void onSnapFinished();
    }

    /**
     * Scales 250 ms per 800 px of distance, with SNAP_MIN_DURATION as the floor; the sign of the
     * distance is ignored. Example: 400 px gives ratio 0.5 and 125 ms, while 200 px gives 62 ms,
     * raised to 100 ms.
     */
    private int computeDuration(int distance) {
        float ratio = (float) Math.abs(distance) / (float) 800;
        return Math.max((int) (250 * ratio), SNAP_MIN_DURATION);
    }

    EdgeSnapper(DraggableTarget view, SnapListener listener) {
        this.listener = listener;
        scroller = new Scroller(view.getContext(), new AccelerateDecelerateInterpolator());
        this.view = view;
    }

    // 1: left, 2: right, 3: top, 4: bottom
    private int edgeSide = 1;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideToEdge();
        }
    };

    /**
     * Dims the icon to alpha 178 and slides it outward by half its size, on the side chosen by the
     * last snap (left if none yet). Clearing scrolling after startScroll marks this as the hide
     * phase: when it ends, run neither schedules another hide nor calls onSnapFinished, and sets
     * the pressed state instead.
     */
    private void hideToEdge() {
        view.setAlpha(178);
        int size = view.getSize() / 2;
        switch (edgeSide) {
            case 1:
                startScroll(-size, 0, SNAP_MIN_DURATION);
                break;
            case 2:
                startScroll(size, 0, SNAP_MIN_DURATION);
                break;
            case 3:
                startScroll(0, -size, SNAP_MIN_DURATION);
                break;
            case 4:
                startScroll(0, size, SNAP_MIN_DURATION);
                break;
        }

        scrolling = false;
    }

    /**
     * The arguments are deltas from the current position, not start coordinates: the Scroller runs
     * from (0,0) to (startX,startY). stopScroll first drops any pending frame or hide callback.
     */
    private void startScroll(int startX, int startY, int duration) {
        if (!active) {
            active = true;
        }
        stopScroll();
        scroller.startScroll(0, 0, startX, startY, duration);
        view.post(this);
        // Reset to match the Scroller's origin before the first frame computes a delta from them.
        lastScrollY = lastScrollX = 0;
        scrolling = true;
    }

    /**
     * stopScroll removes any hide that is already pending, so at most one is queued; it fires
     * after 3000 ms.
     */
    private void scheduleHide() {
        stopScroll();
        view.postDelayed(hideRunnable, 3000);
    }

    /**
     * Chooses top if the ball's centre is in the top sixth of the screen, bottom if it is in the
     * bottom sixth, and otherwise left or right by which half posX is in. For top and bottom, x is
     * also pulled into [0, screenWidth - size]. Example: 1080x1920 screen, size 100, position
     * (500, 200): the centre y is 250, below 320, so the top is chosen with startY -200 and
     * duration max(62, 100) = 100 ms.
     */
    void snapToNearestEdge() {
        view.setTouchPressed(false);

        int radius = view.getSize() / 2;
        int posX = view.getPosX();
        int posY = view.getPosY();
        int screenWidth = view.getScreenWidth();
        int screenHeight = view.getScreenHeight();

        int startX = 0;
        int startY = 0;
        int duration = 0;

        if (posY + radius < screenHeight / 6) {
            edgeSide = 3;
            startY = -posY;
            duration = computeDuration(posY);

            if (posX < 0) {
                startX = -posX;
            } else if (posX > (screenWidth - radius * 2)) {
                startX = (screenWidth - radius * 2) - posX;
            }
        } else if (posY + radius > screenHeight * 5 / 6) {
            edgeSide = 4;
            startY = screenHeight - radius * 2 - posY;
            // The duration uses the distance from posY to the screen bottom, not to the ball's
            // resting spot (startY).
            duration = computeDuration(screenHeight - posY);

            if (posX < 0) {
                startX = -posX;
            } else if (posX > (screenWidth - radius * 2)) {
                startX = (screenWidth - radius * 2) - posX;
            }
        } else if (posX < screenWidth / 2) {
            edgeSide = 1;
            startX = -posX;
            duration = computeDuration(posX);
        } else {
            edgeSide = 2;
            startX = (screenWidth - radius * 2) - posX;
            duration = computeDuration(screenWidth - posX);
        }

        startScroll(startX, startY, duration);
    }

    /**
     * Cancels all three things that can still act on the view: the pending hide, the running
     * Scroller and the queued frame.
     */
    void stopScroll() {
        view.removeCallbacks(hideRunnable);
        scroller.forceFinished(true);
        view.removeCallbacks(this);
    }

    /**
     * Also clears active, which stopScroll leaves set.
     */
    void cancelSnap() {
        stopScroll();
        view.removeCallbacks(hideRunnable);
        active = false;
    }

    @Override
    public void run() {
        // computeScrollOffset stays true while the animation runs. Each frame applies only the
        // change since the last frame and queues the next frame with postOnAnimation.
        if (scroller.computeScrollOffset()) {
            final int x = scroller.getCurrX();
            final int y = scroller.getCurrY();
            view.moveBy(x - lastScrollX, y - lastScrollY);
            view.postOnAnimation(this);
            lastScrollX = x;
            lastScrollY = y;
        } else {
            // The animation is over. onScrollEnd is called after both phases; the scrolling flag
            // decides between scheduling the hide (after a snap) and restoring the pressed state
            // (after a hide).
            view.removeCallbacks(this);
            if (scrolling) {
                scheduleHide();
                listener.onSnapFinished();
            }

            view.onScrollEnd();

            if (!scrolling) {
                view.setTouchPressed(true);
            }
        }
    }
}
