/*
 * A window-manager overlay view for the float ball that serves as the DraggableTarget for the
 * touch handler and the snapper. It keeps two positions, both set by clampPosition. posX/posY is
 * the logical position, which may hang up to half the ball off screen. layoutParams.x/y is the
 * window position, which stays fully on screen. Each move recomputes the edge animation from
 * startSnap and updates the window layout only when the on-screen position changes. Events go to a
 * single optional FloatBallListener. attach and detach add and remove the window, and savePosition
 * and restorePosition store the window position as fractions of the screen size.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.StatusBarCompat;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.ResUtils;

import java.util.List;

/**
 * Floating ball entry point
 */
@SuppressLint("ViewConstructor")
class FloatBallView extends FabIconView implements ActivityWatcher.SizeCallback,
        DraggableTarget {
    private final FloatBallTouchHandler touchHandler;
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;

    /**
     * May be null; every method that forwards an event checks it first.
     */
    private FloatBallListener listener;
    private int posX;
    private int posY;
    /**
     * Window position last sent to WindowManager, kept to skip layout updates that change nothing.
     */
    private int lastLayoutX;
    private int lastLayoutY;

    /**
     * Screen size from WindowHelper at construction, replaced only by onSizeChanged.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * True from attach until detach; moveBy does nothing while it is false.
     */
    private boolean attached;

    FloatBallView(Context context, Appearance appearance) {
        super(context, appearance);
        touchHandler = new FloatBallTouchHandler(this);

        layoutParams = WindowHelper.createLayoutParams(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> p = WindowHelper.getScreenSizePair(context);
        screenWidth = p.first;
        screenHeight = p.second;
    }

    /**
     * The window is clamped to [0, screen - size] and the logical position to [-radius, screen -
     * radius]. Example: width 1080, size 100, x = -70 gives lp.x 0 and posX -50; x = 1040 gives
     * lp.x 980 and posX 1030.
     */
    private void clampPosition(int x, int y) {
        WindowManager.LayoutParams lp = layoutParams;
        posX = x;
        lp.x = x;
        posY = y;
        lp.y = y;

        int radius = getSize() / 2;
        int size = getSize();

        if (x < 0) {
            lp.x = 0;
        } else if (x > screenWidth - size) {
            lp.x = screenWidth - size;
        }

        if (y < 0) {
            lp.y = 0;
        } else if (y > screenHeight - size) {
            lp.y = screenHeight - size;
        }

        if (x < -radius) {
            posX = -radius;
        } else if (x > screenWidth - radius) {
            posX = screenWidth - radius;
        }

        if (y < -radius) {
            posY = -radius;
        } else if (y > screenHeight - radius) {
            posY = screenHeight - radius;
        }
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        setIconAlpha(alpha);
    }

    @Override
    public void moveBy(int dx, int dy) {
        if (!attached) {
            return;
        }
        // The position is advanced and clamped first, so startSnap sees the clamped values. Its
        // edge code, offset and progress then drive the icon's edge animation.
        clampPosition(posX += dx, posY += dy);
        touchHandler.startSnap(posX, posY);
        direction = touchHandler.edgeSide;
        updateAnimation(touchHandler.snapOffset, touchHandler.snapProgress);

        // While the ball only moves further past an edge, posX changes but the clamped window
        // position does not, so no layout update is sent.
        if (lastLayoutX == layoutParams.x && lastLayoutY == layoutParams.y) {
            return;
        }

        lastLayoutX = layoutParams.x;
        lastLayoutY = layoutParams.y;
        // A failed layout update is printed and swallowed, so a drag never throws out of the touch
        // handling.
        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setListener(FloatBallListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDragModeChanged(boolean dragging) {
        if (listener != null) {
            listener.onDragModeChanged(dragging);
        }
    }

    @Override
    public int getPosX() {
        return posX;
    }

    @Override
    public void notifyMove(int x, int y) {
        if (listener != null) {
            listener.onMove(x, y);
        }
    }

    @Override
    public void setTouchPressed(boolean pressed) {
        setIconPressed(pressed);
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Acts only while attached or while a listener is set, and only when the size really changed.
     * It also requires the top activity of the front running task to be the tracked activity. It
     * then snaps at once and again 100 ms later on the current thread's looper, which must exist.
     */
    @Override
    public void onSizeChanged(int w, int h) {
        if (!attached && listener == null) {
            return;
        }

        if (w == screenWidth && h == screenHeight) {
            return;
        }

        final ActivityManager am = (ActivityManager) ActivityTracker.getInstance().getActivity()
                .getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(1);
        if (taskInfoList == null || taskInfoList.isEmpty()) {
            return;
        }
        ComponentName ppc = taskInfoList.get(0).topActivity;
        if (ppc == null) {
            return;
        }

        if (!ppc.getClassName().equals(ActivityTracker.getInstance().getActivity().getClass()
                .getName())) {
            return;
        }
        screenWidth = w;
        screenHeight = h;

        touchHandler.snapToEdge();
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                touchHandler.snapToEdge();
            }
        }, 100);
    }

    @Override
    public void onReleased() {
        if (listener != null) {
            listener.onReleased();
        }
    }

    @Override
    public int getPosY() {
        return posY;
    }

    void setTouchEnabled(boolean enabled) {
        touchHandler.setDragging(enabled);
    }

    @Override
    public void onScrollEnd() {
        if (listener != null) {
            listener.onScrollEnd();
        }
    }

    void detach(boolean preserveListener) {
        if (!attached) {
            return;
        }
        // The snap is cancelled first, so no frame or hide callback runs against a window that has
        // been removed.
        touchHandler.stopSnap();
        attached = false;
        // preserveListener keeps the listener for a later attach; failures while removing the
        // window are printed, not thrown.
        if (!preserveListener) {
            listener = null;
        }
        try {
            windowManager.removeViewImmediate(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTap() {
        if (listener != null) {
            listener.onTap();
        }
    }

    /**
     * Stores lp.x and lp.y as fractions of the screen size, for example 540 / 1080 = 0.5, or -1
     * when restoreDefault asks for the default position. The two values are written as two
     * separate edits.
     */
    @SuppressLint("ApplySharedPref")
    void savePosition(boolean restoreDefault) {
        WindowManager.LayoutParams lp = layoutParams;
        float percentX = (float) lp.x / screenWidth;
        float percentY = (float) lp.y / screenHeight;

        // -1 marks the default position
        Preferences.ofName(FloatBallView.class.getName())
                .putFloat3("pctX", restoreDefault ? -1f : percentX)
                .apply();

        Preferences.ofName(FloatBallView.class.getName())
                .putFloat3("pctY", restoreDefault ? -1f : percentY)
                .apply();
    }

    @Override
    public void onLongPress() {
        if (listener != null) {
            listener.onLongPress();
        }
    }

    void attach() {
        // The window is added at most once, and only while the tracked activity is alive. The snap
        // runs either way, but moveBy ignores it if the window was not added.
        if (!attached && ActivityUtils.isAlive(ActivityTracker.getInstance().getActivity())) {
            attached = true;
            windowManager.addView(this, layoutParams);
        }
        touchHandler.snapToEdge();
    }

    boolean isAttached() {
        return attached;
    }

    void snapToEdge() {
        touchHandler.snapToEdge();
    }

    /**
     * Each stored fraction is multiplied by the current screen size, for example 0.5 x 1920 = 960.
     * The default anchor is used only when both fractions are -1. If just one is -1 it is still
     * applied: -1 x 1080 = -1080, which clampPosition pulls to -radius.
     */
    void restorePosition() {
        float percentX = Preferences.ofName(FloatBallView.class.getName())
                .getFloat2("pctX", -1);
        float percentY = Preferences.ofName(FloatBallView.class.getName())
                .getFloat2("pctY", -1);


        int savedX = (int) (screenWidth * percentX);
        int savedY = (int) (screenHeight * percentY);
        if (percentX == -1 && percentY == -1) {
            // Anchor directions 0 to 3 place the ball at left-middle, bottom-centre, right-middle
            // and top-centre. The notch height offsets y for left in landscape and x for top in
            // portrait. Any other value puts the ball at one seventh of the height plus 6 dp on
            // the left in portrait, or at one seventh of the width on the top in landscape.
            if (FloatBallDefaults.anchor.direction == 0) {
                clampPosition(0,
                        OperateCenter.getInstance().getConfig().isPortrait()
                                ? (screenHeight - getSize()) / 2
                                : (screenHeight - getSize()) / 2 + StatusBarCompat.getNotchHeight());
            } else if (FloatBallDefaults.anchor.direction == 1) {
                clampPosition((screenWidth - getSize()) / 2, screenHeight - getSize());
            } else if (FloatBallDefaults.anchor.direction == 2) {
                clampPosition(screenWidth - getSize(), (screenHeight - getSize()) / 2);
            } else if (FloatBallDefaults.anchor.direction == 3) {
                int x = OperateCenter.getInstance().getConfig().isPortrait()
                        ? (screenWidth - getSize()) / 2 + StatusBarCompat.getNotchHeight()
                        : (screenWidth - getSize()) / 2;
                clampPosition(x, 0);
            } else if (OperateCenter.getInstance().getConfig().isPortrait()) {
                clampPosition(0, (screenHeight - getSize()) / 7 + ResUtils.dpToPx(6.0F));
            } else {
                clampPosition((screenWidth - getSize()) / 7, 0);
            }
        } else {
            clampPosition(savedX, savedY);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        return touchHandler.onTouchEvent(event);
    }


    public interface FloatBallListener {

        void onMove(int posX, int posY);

        void onDragModeChanged(boolean enabled);

        void onScrollEnd();

        void onTap();

        void onReleased();

        void onLongPress();
    }
}
