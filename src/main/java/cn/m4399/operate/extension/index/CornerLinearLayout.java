/*
 * Clips the children's drawing to a rectangle with 8 dp corners, unless full screen is on.
 * setFullScreen redraws the view so a change takes effect at once.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.m4399.operate.support.ResUtils;

/**
 * The card of an html window: its corners are rounded, unless it fills the screen.
 */
public class CornerLinearLayout extends LinearLayout {
    private final Path clip = new Path();
    private boolean fullScreen;

    public CornerLinearLayout(Context context) {
        super(context);
    }

    public CornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (fullScreen) {
            super.dispatchDraw(canvas);
            return;
        }
        // The clip path is rebuilt on every draw, so it always matches the current size; for
        // example, at a density of 3 the corner radius is 24 px.
        float radius = ResUtils.dpToPx(8f);
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        // Saving and restoring the canvas keeps the clip from affecting anything drawn after the
        // children.
        int save = canvas.save();
        canvas.clipPath(clip);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
