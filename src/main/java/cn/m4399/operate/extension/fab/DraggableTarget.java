/*
 * Abstracts the ball that the touch and snapping code moves. It covers posting work to the ball's
 * thread, reading its size and position on the screen, dimming it and moving it by offsets, and
 * the callbacks for taps, long presses, drags, releases and the end of a scroll.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;

/**
 * What the touch handler and the edge snapper move: a square view on a window of its own, which
 * knows its position on the screen and hears the gestures made on it.
 */
interface DraggableTarget {

    Context getContext();

    boolean post(Runnable action);

    boolean postDelayed(Runnable action, long delayMillis);

    /**
     * Runs the action at the next animation frame.
     */
    void postOnAnimation(Runnable action);

    boolean removeCallbacks(Runnable action);

    /**
     * The side of the square, in pixels.
     */
    int getSize();

    int getPosX();

    int getPosY();

    int getScreenWidth();

    int getScreenHeight();

    /**
     * 255 is opaque; a ball resting against an edge is dimmed.
     */
    void setAlpha(int alpha);

    void moveBy(int dx, int dy);

    void setTouchPressed(boolean pressed);

    void onScrollEnd();

    void onTap();

    void onLongPress();

    void onDragModeChanged(boolean dragging);

    void notifyMove(int x, int y);

    void onReleased();
}
