/*
 * Draws a bar one page wide under a ViewPager. The bar's position comes from the pager's scroll
 * callbacks. setViewPager must be called before anything is drawn; until then, or while the
 * adapter is missing or empty, nothing appears. Each scroll callback stores the page and fraction
 * and redraws, so the bar slides together with the pages.
 */
package cn.m4399.operate.coupon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A line under a pager that shows which of its pages is on screen: the line is the page's share of
 * the width, and follows the pages as they scroll.
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int position;
    private float offset;

    public UnderlinePageIndicator(Context context) {
        this(context, null);
    }

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar's fixed ARGB color; the view offers no setter for it.
        paint.setColor(0xFFFFA92D);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        // Sets the start position so the bar is already correct before any scroll event arrives.
        position = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no pager, no adapter, or zero pages, the method returns early, which also avoids
        // dividing by zero below.
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        float width = (float) getWidth() / count;
        // Example: a width of 300 and 3 pages give a bar 100 wide. At position 1 with offset 0.5,
        // the bar spans 150 to 250.
        float left = (position + offset) * width;
        canvas.drawRect(left, 0, left + width, getHeight(), paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ViewPager reports the leftmost visible page and how far past it the scroll is (0 to 1),
        // which is exactly what onDraw needs.
        this.position = position;
        offset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
