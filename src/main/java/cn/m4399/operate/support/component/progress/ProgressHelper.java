package cn.m4399.operate.support.component.progress;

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
        RotateAnimation turn = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        turn.setDuration(TURN_MS);
        turn.setRepeatCount(Animation.INFINITE);
        turn.setInterpolator(new LinearInterpolator());
        view.startAnimation(turn);
    }
}
