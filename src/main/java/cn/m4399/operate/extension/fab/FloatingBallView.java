/*
 * Draws a close-area strip in its own window, added through WindowManager. The strip is as wide as
 * the stored screen width and one ball high, and it sits a margin above the bottom edge. Because
 * the window is not touchable, hover is worked out from coordinates passed to updateHover, not
 * from touch events. expand and collapse switch visibility and window alpha, detach removes the
 * window, and setScreenSize moves an attached strip. While the given point lies inside the centred
 * drop panel, drawing switches to the active color, icon and text.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.support.ResUtils;

@SuppressLint("ViewConstructor")
class FloatingBallView extends View {
    private final Paint paint;
    private final RectF bounds;
    private final Styles styles;

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;

    /**
     * The view's width
     */
    private int screenWidth;
    /**
     * The view's height
     */
    private int screenHeight;
    /**
     * True while the last point given to updateHover lies inside the drop panel; onDraw uses it to
     * choose color, icon and text.
     */
    private boolean hovered;

    /**
     * Set just before addView, even if that call throws; afterward, calls go to updateViewLayout
     * instead of adding the window again.
     */
    private boolean attached;
    private boolean expanded;

    private static class Styles {
        class ColorStates {
            int normalColor;
            int activeColor;
        }

        class BallDimens {
            int ballSize;
            int panelHeight;
            int textSize;

            int margin;
            int offset;
        }

        class CloseArea {
            String text;
            String textIn;

            Drawable icon;
            Drawable iconIn;
        }

        final ColorStates colors = new ColorStates();
        final BallDimens dimens = new BallDimens();
        final CloseArea closeArea = new CloseArea();
    }

    FloatingBallView(Context context) {
        super(context);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        bounds = new RectF();

        styles = new Styles();
        initStyles();

        params = WindowHelper.createLayoutParams(context);
        // Not touchable, so touches pass through the strip to whatever lies beneath it.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> wh = WindowHelper.getScreenSizePair(context);
        screenWidth = wh.first;
        screenHeight = wh.second;

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(styles.dimens.textSize);
    }

    private void updatePosition(boolean force) {
        // Once attached, only a forced call recomputes the position.
        if (attached && !force) return;

        params.x = 0;
        // Anchored to the bottom; for example, screen height 2000, ball size 120 and margin 46
        // place the top at y 1834.
        params.y = screenHeight - styles.dimens.ballSize - styles.dimens.margin;

        if (!attached) {
            attached = true;
            try {
                windowManager.addView(this, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initStyles() {
        final float ONE_DP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f,
                getResources().getDisplayMetrics());
        final float ONE_SP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1.0f,
                getResources().getDisplayMetrics());

        styles.colors.normalColor = 0xFFFFFFFF;
        styles.colors.activeColor = ResUtils.getColor(ResUtils.colorId("m4399_ope_color_primary"));

        styles.dimens.ballSize = (int) (ONE_DP * 60);
        styles.dimens.panelHeight = (int) (ONE_DP * 280);
        styles.dimens.margin = (int) (ONE_DP * 23);
        styles.dimens.textSize = (int) (ONE_SP * 14);
        styles.dimens.offset = (int) (ONE_DP * 30);

        styles.closeArea.text = ResUtils.getString(ResUtils.stringId("m4399_ope_fab_close_area_content"));
        styles.closeArea.textIn = ResUtils.getString(ResUtils.stringId("m4399_ope_fab_close_area_content_in"));

        styles.closeArea.icon = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_ball_rubbish"));
        styles.closeArea.iconIn = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_ball_rubbish_in"));
    }

    void expand() {
        // When not attached, this only adds the window; when already expanded, updatePosition
        // returns at once. Only an attached, collapsed strip is made visible with alpha 1.
        if (attached && !expanded) {
            expanded = true;
            setVisibility(VISIBLE);
            params.alpha = 1f;
            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            updatePosition(false);
        }
    }

    void detach() {
        if (attached) {
            attached = false;
            try {
                // Removes the window synchronously; the expanded flag is left unchanged.
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void collapse() {
        if (expanded) {
            expanded = false;

            setVisibility(GONE);
            params.alpha = 0f;
            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void updateHover(int x, int y) {
        // Both coordinates are shifted by the 30 dp offset before the test; for example, screen
        // width 1080 and panel width 560 give an open x range of 260 to 820, and y must fall
        // within the strip's height above the bottom margin.
        x += styles.dimens.offset;
        y += styles.dimens.offset;

        boolean hover = x > (screenWidth - styles.dimens.panelHeight) / 2
                && x < (screenWidth + styles.dimens.panelHeight) / 2
                && y > screenHeight - getHeight() - styles.dimens.margin
                && y < screenHeight - styles.dimens.margin;
        // A redraw happens only when the hover state flips, not on every move.
        if (hover != this.hovered) {
            this.hovered = hover;
            invalidate();
        }
    }

    boolean isHovering() {
        return hovered;
    }

    /**
     * Sets the screen size used to place the drop area.
     *
     * @param w The screen width.
     * @param h The screen height.
     */
    void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;

        // Repositions a strip that is attached, whether shown or collapsed. Otherwise only the
        // stored size changes.
        if (attached) {
            updatePosition(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 1. drop area.
        paint.setColor(ResUtils.getColor(ResUtils.colorId("m4399_ope_color_fab_gc_black")));
        paint.setAlpha(179);
        // The corner radius is one eighth of the ball size, for example 15 px for a 120 px ball.
        float radius = styles.dimens.ballSize >> 3;
        float width = styles.dimens.panelHeight;
        // The panel is panelHeight wide, centred horizontally, and fills the full view height.
        bounds.set((getWidth() - width) / 2, 0, (getWidth() + width) / 2, getHeight());
        canvas.drawRoundRect(bounds, radius, radius, paint);

        // 2. icon and text.
        paint.setAlpha(255);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int middleHeight = getHeight() / 2;
        // Baseline that centres the text vertically: ascent is negative, so subtracting the
        // average of ascent and descent puts the baseline below the middle.
        int textTop = (int) (middleHeight - (fm.ascent + fm.descent) / 2);
        int textSize = styles.dimens.textSize;
        String text;
        Drawable icon;
        int color;
        if (hovered) {
            color = styles.colors.activeColor;
            icon = styles.closeArea.iconIn;
            text = styles.closeArea.textIn;
        } else {
            color = styles.colors.normalColor;
            icon = styles.closeArea.icon;
            text = styles.closeArea.text;
        }
        paint.setColor(color);

        // Text centered, shifted right by half the text size.
        canvas.drawText(text, (getWidth() + textSize) >> 1, textTop, paint);

        // Place icon to the left of the text.
        int textLength = (int) paint.measureText(text);
        // Start of the text if it were exactly centred; the 20 dp icon ends here and is centred on
        // the middle, and because the text is drawn half a text size to the right, that much gap
        // is left between them.
        int left = getWidth() / 2 - textLength / 2;
        icon.setBounds(left - ResUtils.dpToPx(20.0F), middleHeight - ResUtils.dpToPx(10.0F), left,
                middleHeight + ResUtils.dpToPx(10.0F));
        icon.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        // Width becomes the stored screen width and height the ball size, both reusing the width
        // spec's mode.
        super.onMeasure(MeasureSpec.makeMeasureSpec(screenWidth, mode),
                MeasureSpec.makeMeasureSpec(styles.dimens.ballSize, mode));
    }
}
