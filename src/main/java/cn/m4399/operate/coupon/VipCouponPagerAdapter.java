/*
 * Backs the VIP coupon pager with a growing list of items. Each page is a centered TextView built
 * on demand, showing the name and then the amount. Pages are added to the container and removed
 * from it as the pager asks.
 */
package cn.m4399.operate.coupon;

import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The pages of the VIP coupon popup, one coupon each: its name, and its amount under it.
 */
class VipCouponPagerAdapter extends PagerAdapter {
    private final List<PageItem> items = new ArrayList<>();

    void addItem(PageItem item) {
        items.add(item);
        // Tells the pager the count has changed so it can lay out the new page.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object instantiateItem returns is the page view itself, so the two are compared by
        // identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageItem item = items.get(position);
        TextView page = new TextView(container.getContext());
        page.setGravity(Gravity.CENTER);
        // With an empty amount only the name shows; otherwise the amount appears on a second line,
        // for example "Coupon\n5".
        page.setText(item.amount.isEmpty() ? item.name : item.name + "\n" + item.amount);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    static class PageItem {
        final String name;
        final String amount;

        PageItem(JSONObject coupon) {
            // A null coupon gives empty strings, and optString gives "" for a missing key, so name
            // and amount are never null.
            name = coupon == null ? "" : coupon.optString("name");
            amount = coupon == null ? "" : coupon.optString("amount");
        }
    }
}
