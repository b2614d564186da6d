/*
 * Hosts the bubble as a standalone window through WindowManager and shows tips one at a time.
 * showTip either makes a tip current and starts a five-second countdown, or appends it to a queue
 * while a countdown runs; layoutAt then positions and attaches the window, and it returns early
 * while no tip is set. When the countdown ends or the icon or counter is tapped, onDismissed takes
 * the next queued tip, lays it out again at the last anchor and restarts the countdown, or removes
 * the window when the queue is empty. The screen size used for placement is refreshed through
 * onSizeChanged.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.StatusBarCompat;
import cn.m4399.operate.provider.ActivityTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shows tips one after another in a window; tips that arrive while one is shown wait in a queue.
 */
class WindowBubbleView extends BubbleView implements ActivityWatcher.SizeCallback {
    private final WindowManager.LayoutParams layoutParams;
    /**
     * Tips waiting to be shown, oldest first; its size is the number the counter shows.
     */
    private final List<PendingTip> queue = new ArrayList<>();
    private final WindowManager windowManager;
    private final HideTimer hideTimer = new HideTimer();

    /**
     * The last anchor passed to layoutAt, reused to place each next queued tip.
     */
    private int anchorSize;
    private int anchorX;
    private int anchorY;
    private int screenWidth;
    private int screenHeight;
    /**
     * Whether this view is currently added to the window manager. It chooses between addView and
     * updateViewLayout and guards removal.
     */
    private boolean attached;

    private static final int EDGE_MARGIN = 5;


    WindowBubbleView(Context context) {
        super(context, newBuilder(context).getTheme());

        layoutParams = WindowHelper.createLayoutParams(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> sizePair = WindowHelper.getScreenSizePair(context);
        this.screenWidth = sizePair.first;
        this.screenHeight = sizePair.second;
    }

    /**
     * The top and bottom bands win over the sides, so a corner near the top gives 3. Example:
     * screen width 1080, offset 105, x 1000, y 500 is in neither vertical band, and 1000 >= 975
     * gives 2.
     */
    private int computeSide(int x, int y, int offset) {
        if (y <= offset) {
            return 3; // top
        } else if (y >= screenHeight - offset) {
            return 4; // bottom
        } else if (x >= screenWidth - offset) {
            return 2; // right
        } else {
            return 1; // left
        }
    }

    @Override
    int getCount() {
        int count = 0;
        for (Object ignored : queue) {
            count++;
        }
        return count;
    }

    void layoutAt(int x, int y, int size) {
        if (tip == null) {
            return;
        }

        // Only when a notch is reported and the configuration is not portrait, the activity's
        // status bar height becomes a left inset; the window is later kept at least that far from
        // the left edge.
        int notchOffset = 0;
        if (StatusBarCompat.getNotchHeight() != 0) {
            if (!OperateCenter.getInstance().getConfig().isPortrait()) {
                notchOffset = StatusBarCompat.getStatusBarHeight((Context) ActivityTracker.getInstance().getActivity());
            }
        }

        this.anchorX = x;
        this.anchorY = y;
        this.anchorSize = size;

        int rectWidth = theme.dimens.maxWidth;

        // For left and right, the bubble sits beside the anchor and is centered on it vertically,
        // with the arrow at mid-height.
        int side = computeSide(x, y, EDGE_MARGIN + size);
        if (side == 1) {
            anchor.setScale(0.5F, 0.5F);
            layoutParams.x = x + size;
            layoutParams.y = y + size / 2 - measureHeight() / 2;
        } else if (side == 2) {
            anchor.setScale(0.5F, 0.5F);
            layoutParams.x = x - rectWidth;
            layoutParams.y = y + size / 2 - measureHeight() / 2;
        } else if (side == 3) {
            // For top and bottom, the arrow lines up with the anchor's center. Near the left edge
            // the window is pinned to x = 0 and the arrow fraction is the center over rectWidth,
            // at least 1.5 arrowSize. Near the right edge the window is pinned to screenWidth -
            // rectWidth. Example: rectWidth 600, screen 1080, center 900 gives scale 1 - 180/600 =
            // 0.7 and x = 480, so the arrow sits at 480 + 420 = 900.
            x += size / 2;
            if (x < rectWidth / 2 + notchOffset) {
                if (x - notchOffset < theme.dimens.arrowSize * 3.0F / 2) {
                    anchor.setScale(theme.dimens.arrowSize * 3.0F / 2 / rectWidth, 0.0F);
                } else {
                    anchor.setScale((x - notchOffset) * 1.0F / rectWidth, 0.0F);
                }
                layoutParams.x = 0;
            } else if (x > screenWidth - rectWidth / 2) {
                float scale = 1.0F - (screenWidth - x) * 1.0F / rectWidth;
                anchor.setScale(scale, scale);
                layoutParams.x = screenWidth - rectWidth;
            } else {
                anchor.setScale(0.5F, 0.5F);
                layoutParams.x = x - rectWidth / 2;
            }
            layoutParams.y = y + size;
        } else {
            x += size / 2;
            if (x < rectWidth / 2 + notchOffset) {
                if (x - notchOffset < theme.dimens.arrowSize * 3.0F / 2) {
                    anchor.setScale(theme.dimens.arrowSize * 3.0F / 2 / rectWidth, 0.0F);
                } else {
                    anchor.setScale((x - notchOffset) * 1.0F / rectWidth, 0.0F);
                }
                layoutParams.x = 0;
            } else if (x > screenWidth - rectWidth / 2) {
                float scale = 1.0F - (screenWidth - x) * 1.0F / rectWidth;
                anchor.setScale(scale, scale);
                layoutParams.x = screenWidth - rectWidth;
            } else {
                anchor.setScale(0.5f, 0.5f);
                // Horizontal center relative with anchor.
                layoutParams.x = x - rectWidth / 2;
            }

            // A bottom arrow places the window so its lower edge meets the anchor's top.
            layoutParams.y = y - measureHeight();
        }

        anchor.setAnchor(side, theme.dimens.arrowSize);
        if (layoutParams.x < notchOffset) {
            layoutParams.x = notchOffset;
        }

        // attached is set before addView, so every later call goes to updateViewLayout. Failures
        // from the window manager are printed and not rethrown.
        requestLayout();

        if (!attached) {
            attached = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Show the new tip now, or put it into the queue if another tip is shown.
     *
     * @param tip      The tip instance.
     * @param listener Callback for the tip.
     */
    void showTip(Tips.PopConfig tip, Tips.DismissListener listener) {
        if (tip == null) {
            return;
        }

        PendingTip newTip = new PendingTip(tip, listener);

        // 计算标题的高度
        setTitlePaint();
        measureTitle(tip, theme.dimens);

        // 排列当前的文字内容
        setTextPaint();
        // Wrapping measures with the shared paint, so the text paint is set just before.
        layoutLines(tip, paint, theme.dimens);

        // isActive() is true only while no countdown runs: at start, after cancelTimer and after
        // onFinish. A running countdown therefore means a tip is on screen, and the new one waits
        // in the queue.
        if (!hideTimer.isActive()) {
            // It will be visible later if there is tips are drawing. So put it into a list.
            queue.add(newTip);
        } else {
            // This only makes the tip current; layoutAt must still be called to size, place and
            // attach the window.
            setListener(listener);

            // If no tips are drawing, you can hide it after 5 seconds.
            this.tip = tip;
            hideTimer.startTimer();
        }
    }

    @Override
    void onNextClicked(boolean moveToNext) {
        super.onNextClicked(moveToNext);

        // When the shown tip is dismissible, an icon tap also drops every queued tip that is not
        // dismissible, then advances as if the timer had run out.
        if (tip.dismissible) {
            for (Iterator<PendingTip> i = queue.iterator(); i.hasNext(); ) {
                if (!i.next().tip.dismissible) {
                    i.remove();
                }
            }
        }

        onDismissed(false);
    }

    @Override
    void onDismissed(boolean clicked) {
        super.onDismissed(clicked);

        // Tips are taken first in, first out.
        if (!queue.isEmpty()) {
            // 显示下一个
            PendingTip next = queue.get(0);
            queue.remove(0);
            tip = next.tip;
            setListener(next.listener);

            // 调整布局
            layoutAt(anchorX, anchorY, anchorSize);

            // 重置隐藏计时器
            hideTimer.cancelTimer();
            // The timer is cancelled before it starts again, so each new tip gets the full five
            // seconds.
            hideTimer.startTimer();

            invalidate();
        } else {
            hide();
        }
    }

    /**
     * The new size affects only the next layoutAt call.
     */
    @Override
    public void onSizeChanged(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    final class PendingTip {
        Tips.PopConfig tip;
        Tips.DismissListener listener;

        PendingTip(Tips.PopConfig tip, Tips.DismissListener listener) {
            this.tip = tip;
            this.listener = listener;
        }
    }

    /**
     * A five-second countdown with unused one-second ticks. Its flag starts true and is false only
     * between startTimer and cancelTimer or onFinish.
     */
    private class HideTimer extends CountDownTimer {
        private boolean active = true;

        HideTimer() {
            super(5 * 1000, 1 * 1000);
        }

        void startTimer() {
            active = false;
            start();
        }

        void cancelTimer() {
            active = true;
            cancel();
        }

        boolean isActive() {
            return active;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            active = true;
            onDismissed(false);
        }
    }

    @Override
    boolean hasPending() {
        return getCount() > 0;
    }

    @Override
    boolean isCollapsed() {
        // Collapsed (no counter row and a shorter height) when the tip is not dismissible or
        // nothing is waiting.
        return !tip.dismissible || !hasPending();
    }

    /**
     * Resets the tip, timer and queue but leaves the window attached, whereas hide also removes
     * it.
     */
    void clear() {
        tip = null;
        hideTimer.cancelTimer();
        queue.clear();
    }

    void hide() {
        tip = null;
        hideTimer.cancelTimer();
        queue.clear();

        // removeViewImmediate detaches the view synchronously, and attached is cleared first so a
        // later layoutAt adds it again.
        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
