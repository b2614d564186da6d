package cn.m4399.operate.support.component.progress;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import cn.m4399.operate.support.ResUtils;

/**
 * A spinner drawn in an image view: a ring that keeps turning while the view is shown.
 */
public final class ProgressHelper {
    private static final long TURN_MS = 800;

    private ProgressHelper() {
    }

    public static void start(ImageView view) {
        view.setImageResource(ResUtils.drawableId("m4399_ope_progress_ring"));
        spin(view);
    }

    /**
     * A spinner of the given colour, its ring the given width in dp (0 for a hairline).
     */
    public static void setColor(ImageView view, int color, int width) {
        ShapeDrawable ring = new ShapeDrawable(new ArcShape(0, 270) {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                // The arc alone: ArcShape joins its ends to the centre, a wedge and not a ring.
                canvas.drawArc(rect(), 0, 270, false, paint);
            }
        });
        ring.getPaint().setColor(color);
        ring.getPaint().setStyle(Paint.Style.STROKE);
        ring.getPaint().setStrokeWidth(ResUtils.dpToPx(width));
        ring.getPaint().setAntiAlias(true);
        view.setImageDrawable(ring);
        spin(view);
    }

    private static void spin(ImageView view) {
        RotateAnimation turn = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        turn.setDuration(TURN_MS);
        turn.setRepeatCount(Animation.INFINITE);
        turn.setInterpolator(new LinearInterpolator());
        view.startAnimation(turn);
    }
}
