// Plain stand-in for the jacky float-menu UI library, written for this project from its callers; not the vendor's code.
package com.jacky.floatview;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A logo button with a column of items under it. Tapping the logo shows or hides the items;
 * tapping an item reports it, then hides the items. Each hide calls
 * {@link OnMenuClickListener#dismiss()}. No dragging, no animations.
 */
public class FloatMenuView extends FrameLayout {

    public interface OnMenuClickListener {
        void onItemClick(int index, String text);

        void dismiss();
    }

    private final LinearLayout itemPanel;
    private final OnMenuClickListener listener;

    FloatMenuView(FloatMenu.Builder b, OnMenuClickListener listener) {
        super(b.activity);
        this.listener = listener;
        float dp = getResources().getDisplayMetrics().density;
        int side = b.defaultLocation == 1 ? Gravity.RIGHT : Gravity.LEFT;

        LinearLayout column = new LinearLayout(b.activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(side);
        addView(column, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int logoSize = Math.round(48 * dp);
        ImageView logo = new ImageView(b.activity);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (b.logo != null) {
            logo.setImageBitmap(b.logo);
        }
        if (b.bgDrawable != null) {
            logo.setBackground(b.bgDrawable);
        }
        if (b.drawRedPointNum) {
            int dot = Math.round(10 * dp);
            GradientDrawable red = new GradientDrawable();
            red.setShape(GradientDrawable.OVAL);
            red.setColor(Color.RED);
            red.setBounds(logoSize - dot, 0, logoSize, dot);
            logo.getOverlay().add(red);
        }
        logo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemPanel.getVisibility() == VISIBLE) {
                    collapse();
                } else {
                    itemPanel.setVisibility(VISIBLE);
                }
            }
        });
        column.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));

        itemPanel = new LinearLayout(b.activity);
        itemPanel.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(4 * dp);
        itemPanel.setPadding(pad, pad, pad, pad);
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(b.backMenuColor);
        if (b.drawCircleMenuBg) {
            panelBg.setCornerRadius(24 * dp);
        }
        itemPanel.setBackground(panelBg);
        itemPanel.setVisibility(GONE);
        column.addView(itemPanel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        List<FloatItem> items = b.floatItems == null
                ? new ArrayList<FloatItem>() : new ArrayList<FloatItem>(b.floatItems);
        int iconSize = Math.round(24 * dp);
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            final FloatItem item = items.get(i);
            TextView tv = new TextView(b.activity);
            tv.setText(item.title);
            tv.setTextColor(item.titleColor);
            tv.setBackgroundColor(item.bgColor);
            tv.setTag(item.tag);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setPadding(Math.round(8 * dp), pad, Math.round(8 * dp), pad);
            if (item.icon != null) {
                BitmapDrawable icon = new BitmapDrawable(getResources(), item.icon);
                icon.setBounds(0, 0, iconSize, iconSize);
                tv.setCompoundDrawables(icon, null, null, null);
                tv.setCompoundDrawablePadding(pad);
            }
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnMenuClickListener l = FloatMenuView.this.listener;
                    if (l != null) {
                        l.onItemClick(index, item.title);
                    }
                    collapse();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                lp.topMargin = pad;
            }
            itemPanel.addView(tv, lp);
        }
    }

    private void collapse() {
        itemPanel.setVisibility(GONE);
        if (listener != null) {
            listener.dismiss();
        }
    }
}
