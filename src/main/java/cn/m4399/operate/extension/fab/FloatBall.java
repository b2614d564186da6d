/*
 * Wraps one floating ball for one activity: the draggable icon view, a bubble menu for tips, a
 * drag target for hiding, an activity lifecycle watcher and a hint window. The controller drives
 * it, while the icon view calls back for taps, moves and releases, and the watcher for activity
 * start, stop, resize and destroy. It also measures how long the ball stays covered after a tap,
 * from setVisible(true) to a later setVisible(false), and reports that span to analytics.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.Analytics;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.DeviceInfo;

import org.json.JSONObject;

/**
 * 浮动球。
 */
class FloatBall
        implements FloatBallApi, ActivityWatcher.Callback, FloatBallView.FloatBallListener {

    /**
     * When the activity isn't alive at construction, nothing is built and all view fields stay
     * null.
     */
    private FloatBallView floatView;
    private ActivityWatcher window;
    private WindowBubbleView menu;
    private FloatingBallView dragDetector;
    private Tips.ActionListener listener;
    private HintWindow hintWindow;
    /**
     * Span bookkeeping: pauseStart is the current span's start, accumulatedMs holds earlier spans
     * folded in, paused is set by markPaused, and pendingResume by markStopped.
     */
    private long pauseStart;
    private long accumulatedMs;
    private boolean paused;
    private boolean pendingResume;

    FloatBall(Tips.WindowBuilder info) {
        Activity host = info.activity;
        if (!ActivityUtils.isAlive(host)) {
            return;
        }

        window = new ActivityWatcher(host);
        floatView = FabIconView.builder(host).setLogoStyle(info.logoStyle).setPosition(info.position).build();
        dragDetector = new FloatingBallView(host);
        menu = new WindowBubbleView(host);
    }

    /**
     * setVisible(false, false) runs first so any open covered-time span is recorded before
     * teardown. The position is saved only if the view is still attached after detach(false).
     */
    @Override
    public void destroy() {
        setVisible(false, false);
        if (floatView != null) {
            floatView.detach(false);
            if (floatView.isAttached()) {
                floatView.savePosition(false);
            }
            floatView.onScrollEnd();
        }
        dragDetector.detach();
        menu.hide();
        window.unregister();
        if (hintWindow != null) {
            hintWindow.hideHint();
        }
        Analytics.track(130);
    }

    /**
     * During a drag, the menu is hidden and the hide target expands and tracks whether (x, y) is
     * over it.
     */
    @Override
    public void onMove(int x, int y) {
        menu.hide();
        dragDetector.expand();
        dragDetector.updateHover(x, y);
    }

    @Override
    public void onStopped(Activity activity) {
        if (hintWindow != null) {
            hintWindow.hideHint();
        }
    }

    /**
     * Every forwarded event re-enables touch. On ACTION_DOWN the raw point is tested against the
     * ball's box widened by a third of its size up and left. For a ball at (100, 200) of size 60,
     * a hit needs x in (80, 160) and y in (180, 260). A few listed models without notch compat
     * also widen the right edge by |x|. An anchor of (0, 0) is treated as unknown.
     */
    void onTouchEvent2(MotionEvent motionEvent) {
        setTouchable(true);
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            final int x_by_raw = (int) motionEvent.getRawX();
            final int y_by_raw = (int) motionEvent.getRawY();
            Pair<Integer, Integer> anchor = getAnchor();
            Integer x = anchor.first;
            Integer y = anchor.second;
            x = x == null ? 0 : x;
            y = y == null ? 0 : y;
            if (x == 0 && y == 0) {
                return;
            }
            int imgSize = floatView.getSize();
            int deltaX = 0;
            final String model = DeviceInfo.model;
            if (!(OperateCenter.getInstance().getConfig()).compatNotch()
                    && (model.equals("SM-G9730") || model.equals("ANE-TL00") || model.equals("V2199A") || model.contains("YAL-AL"))) {
                deltaX = Math.abs(x);
            }
            if (x_by_raw > (x - imgSize / 3) && x_by_raw < (x + imgSize + deltaX)
                    && y_by_raw > (y - imgSize / 3) && y_by_raw < y + imgSize) {
                ActivityTracker.getInstance().fabController().reopenCenterIfShowing();
            }
        }
    }

    @Override
    public void show(Tips.PopConfig info) {
        showWithDismiss(info, null);
    }

    /**
     * Tips are dropped when the ball isn't attached; onScrollEnd then lays the menu out at the
     * ball.
     */
    @Override
    public void showWithDismiss(Tips.PopConfig info, Tips.DismissListener listener1) {
        if (!isAttached()) {
            return;
        }
        menu.showTip(info, listener1);
        onScrollEnd();
    }

    /**
     * A hide reminder appears only when the drag target was hovered and the new state isn't.
     */
    @Override
    public void onDragModeChanged(boolean hovered) {
        dragDetector.collapse();
        if (dragDetector.isHovering() && !hovered) {
            HideReminderDialog.showIfNeeded();
        }
        Analytics.track(1);
    }

    @Override
    public void setActionListener(Tips.ActionListener listener) {
        this.listener = listener;
    }

    /**
     * A true argument starts a span; false does nothing unless markPaused ran. After markStopped,
     * a false call from scrolling folds the span into accumulatedMs and restarts it; any other
     * false call records the total and resets. Example: open at 0, stop, scroll end at 3000, then
     * close at 5000 records 3000 + 5000 - 3000 = 5000.
     */
    @Override
    public void setVisible(boolean visibility, boolean fromScrolling) {
        if (visibility) {
            pauseStart = System.currentTimeMillis();
        } else {
            if ((!paused)) {
                return;
            }
            long endTime = System.currentTimeMillis();
            if (!fromScrolling || !pendingResume) {
                JSONObject dxVideoCntDetail = new JSONObject();
                try {
                    dxVideoCntDetail.put("duration", String.valueOf(accumulatedMs + endTime - pauseStart));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Analytics.record(73, dxVideoCntDetail.toString());
                // The extra event is tracked only for a single uninterrupted span.
                if (pendingResume || accumulatedMs > 0L) {
                } else {
                    Analytics.track(72);
                }
                accumulatedMs = 0L;
                paused = false;
            } else {
                accumulatedMs += (endTime - pauseStart);
                pauseStart = System.currentTimeMillis();
                pendingResume = false;
            }
        }
    }

    /**
     * Already attached means no-op. The saved position is restored before attach so the view
     * appears where it was left, and each create builds a new hint window.
     */
    @Override
    public void create() {
        if (floatView.isAttached()) {
            return;
        }
        floatView.restorePosition();
        window.register(this);
        floatView.setListener(this);
        floatView.attach();
        hintWindow = new HintWindow();
        hintWindow.attach(ActivityTracker.getInstance().getActivity());
    }

    @Override
    public void onDestroyed(Activity activity) {
        destroy();
    }

    @Override
    public void setDraggable(boolean draggable) {
        if (!isAttached()) {
            return;
        }
        floatView.setBadgeVisible(draggable);
    }

    @Override
    public void resume() {
        menu.clear();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        menu.onSizeChanged(width, height);
        floatView.onSizeChanged(width, height);
        dragDetector.setScreenSize(width, height);
    }

    /**
     * The hint is shown only when the ball isn't attached.
     */
    @Override
    public void onStarted(Activity activity) {
        if (isAttached()) {
            return;
        }
        hintWindow.showHint();
    }

    void setTouchable(boolean touchable) {
        if (floatView != null) {
            floatView.setTouchEnabled(touchable);
        }
    }

    /**
     * saveDesktop2 true also saves the position and shows the hint window, which the hide dialog
     * path uses.
     */
    void hideFloat(boolean saveDesktop2) {
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
            if (saveDesktop2) {
                floatView.savePosition(true);
            }
            floatView.detach(true);
            if (saveDesktop2) {
                hintWindow.showHint();
            }
        }
        if (menu != null) {
            menu.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isAttached() {
        return floatView.isAttached();
    }

    @Override
    public void onScrollEnd() {
        // Adjust the location of view.
        int x = floatView.getPosX();
        int y = floatView.getPosY();
        int size = floatView.getSize();
        // Anchors the menu to the ball's position and size so tips follow it after a move.
        menu.layoutAt(x, y, size);
    }

    @Override
    public void onTap() {
        //has the callback
        if (listener != null) {
            // The covered-time span starts before the listener opens the user center.
            setVisible(true, false);
            listener.onClick();
        }
    }

    @Override
    public void onLongPress() {
    }

    @Override
    public void onReleased() {
        // After a drag ends, the controller reruns its message check and the new position is
        // saved.
        ActivityTracker.getInstance().fabController().updateBall(false);
        floatView.savePosition(false);
    }

    Pair<Integer, Integer> getAnchor() {
        return new Pair<>(floatView.getPosX(), floatView.getPosY());
    }

    /**
     * True while a drag hovers the hide target.
     */
    boolean isDragging() {
        return dragDetector != null && dragDetector.isHovering();
    }

    boolean isShowing() {
        return isAttached() && floatView.getVisibility() == View.VISIBLE;
    }

    public void markStopped() {
        pendingResume = true;
    }

    /**
     * Saves, hides, then restores and reattaches, so the ball snaps back to an edge at its saved
     * place.
     */
    void showFloat() {
        if (floatView != null) {
            floatView.savePosition(true);
            hideFloat(false);
            floatView.restorePosition();
            showMenu();
        }
    }

    /**
     * The hint window is hidden because the ball itself is back on screen.
     */
    void showMenu() {
        if (floatView != null) {
            floatView.setVisibility(View.VISIBLE);
            floatView.attach();
            floatView.snapToEdge();
            if (hintWindow != null) {
                hintWindow.hideHint();
            }
        }

        if (menu != null) {
            menu.setVisibility(View.VISIBLE);
        }
    }

    void markPaused() {
        paused = true;
    }
}
