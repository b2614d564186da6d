/*
 * Converts between px, dp and sp using the current display metrics from ResUtils. Most methods add
 * 0.5 before truncating, which rounds. dipToPx and spToPx use TypedValue.applyDimension and plain
 * truncation.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.util.TypedValue;

import cn.m4399.operate.support.ResUtils;

/**
 * Dimension Utils.
 */
public class DimenUtil {

    /**
     * dp转px
     */
    public static int dpToPx(float dp) {
        // For example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) ((dp * ResUtils.resources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * dip转pix
     */
    static int dipToPx(int dip) {
        // Truncated, not rounded. For example, 10 dip at density 2.75 gives 27 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                ResUtils.resources().getDisplayMetrics());
    }

    /**
     * px转dp
     */
    public static int pxToDp(float px) {
        // For example, 100 px at density 3.0 gives 33.83, which becomes 33.
        return (int) (px / ResUtils.resources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * sp转px
     */
    static int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                ResUtils.resources().getDisplayMetrics());
    }

    /**
     * px转sp
     */
    public static int pxToSp(float px) {
        final float fontScale = ResUtils.resources().getDisplayMetrics().scaledDensity;
        // Uses scaledDensity, so the user's font scale is included. For example, 48 px at 3.0
        // gives 16.
        return (int) (px / fontScale + 0.5f);
    }

    public static int spToPxFloat(float sp) {
        final float fontScale = ResUtils.resources().getDisplayMetrics().scaledDensity;
        // Returns a rounded int despite the name. For example, 16 sp at 3.0 gives 48.
        return (int) (sp * fontScale + 0.5f);
    }
}
