/*
 * ScrollView whose height is capped at a pixel limit. Each constructor reads the limit from the
 * same dimension resource, and setMaxHeightIntValue can replace it; onMeasure applies it during
 * measuring.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import cn.m4399.operate.support.ResUtils;

public class MaxHeightScrollView extends ScrollView {

    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
        maxHeight = getResources()
                .getDimensionPixelOffset(ResUtils.dimenId("m4399_ope_notice_dialog_scroll_height"));
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxHeight = getResources()
                .getDimensionPixelOffset(ResUtils.dimenId("m4399_ope_notice_dialog_scroll_height"));
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maxHeight = getResources()
                .getDimensionPixelOffset(ResUtils.dimenId("m4399_ope_notice_dialog_scroll_height"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A positive limit replaces the parent's height spec entirely with AT_MOST; for example,
        // with a limit of 300px a parent offering EXACTLY 500 still gets at most 300. Zero or less
        // keeps the parent's spec.
        int h = maxHeight > 0 ? View.MeasureSpec.makeMeasureSpec(maxHeight,
                View.MeasureSpec.AT_MOST) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, h);
    }

    /**
     * The argument is a pixel value.
     */
    public void setMaxHeightIntValue(int height) {
        // No relayout is requested, so the new limit takes effect on the next measure pass.
        maxHeight = height;
    }
}
