/*
 * Draws the floating logo as a fixed-size square view and builds the appearance it uses.
 * IconBuilder fills an Appearance with density-scaled sizes, a tint and a pair of drawables, index
 * 0 for normal and index 1 for pressed, and passes it to the view that build creates. At draw time
 * the view picks the drawable by pressed state and applies alpha. While progress is above zero, it
 * rotates and shifts the canvas toward the current direction so the icon slides partly off its
 * edge. An optional red badge dot is drawn toward the top-left.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.support.ResUtils;

/**
 * The floating icon component.
 */
@SuppressLint("ViewConstructor")
class FabIconView extends View {

    static final int DIRECTION_LEFT = 1;
    static final int DIRECTION_RIGHT = 2;
    static final int DIRECTION_UP = 3;
    static final int DIRECTION_DOWN = 4;
    static final float PROGRESS_START = 0;
    /**
     * Holds one of the DIRECTION_ constants; onDraw treats any value other than left, right or up
     * like down, which shifts without rotating.
     */
    int direction = DIRECTION_LEFT;

    static class Appearance {
        class Dimens {
            int size;
            int textSize;
            int margin;

            int tint;
        }

        class Images {
            /**
             * Two entries are expected, because onDraw reads index 1 when pressed and index 0
             * otherwise.
             */
            Drawable[] drawables;
        }

        final Dimens dimens = new Dimens();
        final Images images = new Images();
    }

    final Appearance style;
    private final Paint paint;
    private boolean pressed;

    private int alpha = 255;
    private int rotation;
    private float progress = PROGRESS_START;
    private boolean reverse;
    private boolean showBadge;

    /**
     * Square root of one half (cos 45°), used to place the badge on the icon's diagonal.
     */
    private static final float SQRT_HALF = 0.70710677F;

    FabIconView(Context context, Appearance style) {
        super(context);
        this.style = style;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(style.dimens.textSize);
    }

    static IconBuilder builder(Context context) {
        return new IconBuilder(context);
    }

    static class IconBuilder {
        private final Context context;
        private final Appearance appearance;

        private IconBuilder(Context context) {
            this.context = context;
            this.appearance = new Appearance();
            initDefaults();
        }

        private void initDefaults() {
            // Pixel sizes of one dp and one sp on this display; for example, at density 2.0 the 60
            // dp size becomes 120 px and the 4 dp margin becomes 8 px.
            final float ONE_DP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f,
                    context.getResources().getDisplayMetrics());
            final float ONE_SP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1.0f,
                    context.getResources().getDisplayMetrics());

            appearance.dimens.size = (int) (ONE_DP * 60);
            appearance.dimens.textSize = (int) (ONE_SP * 9);
            appearance.dimens.margin = (int) (ONE_DP * 4);
            appearance.dimens.tint = Color.WHITE;

            Drawable drawable = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_one_normal"));
            Drawable drawablePress = ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_one_normal"));
            appearance.images.drawables = new Drawable[] { drawable, drawablePress };
        }

        /**
         * @param position the game's pop window position (its ordinal), where a ball with no saved
         *                 position shows first
         */
        IconBuilder setPosition(int position) {
            // Stores the position in FloatBallDefaults.anchor, not in this builder's appearance.
            FloatBallDefaults.anchor.direction = position;
            return this;
        }

        /**
         * Stores the value as the appearance tint; no direction is changed here.
         */
        IconBuilder setDirection(int tint) {
            appearance.dimens.tint = tint;
            return this;
        }

        /**
         * Chooses the logo images; other values keep the current ones.
         *
         * @param styleRes the logo style, 1 to 3
         * @return the builder
         */
        IconBuilder setLogoStyle(int styleRes) {
            Drawable[] images;
            if (styleRes == 1) {
                images = new Drawable[] {
                        ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_two_normal")),
                        ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_two_hide")) };
            } else if (styleRes == 2) {
                images = new Drawable[] {
                        ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_three_normal")),
                        ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_two_hide")) };
            } else if (styleRes == 3) {
                images = new Drawable[] {
                        ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_four_normal")),
                        ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_pop_logo_one_hide")) };
            } else {
                // Any other value keeps the drawables already set, which by default are the pair
                // from initDefaults.
                images = appearance.images.drawables;
            }
            appearance.images.drawables = images;
            return this;
        }

        public FloatBallView build() {
            return new FloatBallView(context, appearance);
        }
    }

    void updateAnimation(int rotation, float progress) {
        // Equal progress returns early, so a rotation change alone does not cause a redraw.
        if (progress == this.progress) return;

        this.reverse = false;
        this.progress = progress;
        if (rotation != this.rotation) {
            this.rotation = rotation;
        }
        // Negative progress is stored but triggers no redraw; onDraw then skips the slide
        // transform.
        if (progress >= PROGRESS_START) invalidate();
    }

    void setIconAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidate();
        }
    }

    void setIconPressed(boolean pressed) {
        if (pressed != this.pressed) {
            this.pressed = pressed;
            invalidate();
        }
    }

    void setBadgeVisible(boolean visible) {
        if (showBadge != visible) {
            showBadge = visible;
            invalidate();
        }
    }

    public int getSize() {
        return style.dimens.size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = style.dimens.size;
        int center = size / 2;
        float progress = this.progress;
        // At progress 0 the icon is drawn in place; with size 120, direction left and progress
        // 0.5, the canvas rotates about (30, 60) and shifts 30 px left, which moves a quarter of
        // the icon out of view.
        if (progress > PROGRESS_START) {
            if (direction == DIRECTION_UP) {
                canvas.rotate(rotation, center, (1 - progress) * center);
                canvas.translate(0, -center * this.progress);
            } else if (direction == DIRECTION_LEFT) {
                canvas.rotate(rotation, (1 - progress) * center, center);
                canvas.translate(-center * this.progress, 0);
            } else if (direction == DIRECTION_RIGHT) {
                canvas.rotate(rotation, (1 + progress) * center, center);
                canvas.translate(+center * this.progress, 0);
            } else {
                canvas.translate(0, center * progress);
            }
        }

        // Logo
        Drawable drawable = style.images.drawables[pressed ? 1 : 0];
        drawable.setBounds(0, 0, size, size);
        drawable.setAlpha(alpha);
        drawable.draw(canvas);

        // Red Dot.
        if (showBadge) {
            int rimSize = style.dimens.margin;
            int color = 0xFFFF0000;
            paint.setColor(color);

            // The dot radius equals the margin, and dotRadius is the distance from the centre to
            // the dot; size 120 and margin 8 give dotRadius 52 and cx = cy = 60 - 52 * 0.7071 ≈
            // 23.2, on the 45° line toward the top-left.
            int radius = rimSize;
            int dotRadius = center - radius;
            float cx = center - dotRadius * SQRT_HALF;
            float cy = cx;
            // When reverse is set and the icon slides left or up, the dot's x or y follows
            // progress instead of the fixed diagonal.
            if (reverse && direction == DIRECTION_LEFT) {
                cx = (rimSize - center + dotRadius * 2 * this.progress) * SQRT_HALF + center;
            } else if (reverse && direction == DIRECTION_UP) {
                cy = (rimSize - center + dotRadius * 2 * this.progress) * SQRT_HALF + center;
            }

            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Always square at the configured size; the parent's measure specs are ignored.
        int size = style.dimens.size;
        setMeasuredDimension(size, size);
    }
}
