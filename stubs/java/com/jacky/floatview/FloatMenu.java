// Plain stand-in for the jacky float-menu UI library, written for this project from its callers; not the vendor's code.
package com.jacky.floatview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** Holder of the builder that puts a {@link FloatMenuView} on an activity. */
public final class FloatMenu {

    private FloatMenu() {
    }

    public static class Builder {

        Activity activity;
        Bitmap logo;
        boolean drawCircleMenuBg;
        int backMenuColor;
        Drawable bgDrawable;
        List<FloatItem> floatItems = new ArrayList<FloatItem>();
        int defaultLocation;
        boolean drawRedPointNum;

        public Builder() {
        }

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder logo(Bitmap logo) {
            this.logo = logo;
            return this;
        }

        /** true: the expanded item panel gets rounded ends; false: a plain rectangle. */
        public Builder drawCircleMenuBg(boolean drawCircleMenuBg) {
            this.drawCircleMenuBg = drawCircleMenuBg;
            return this;
        }

        /** Background colour of the expanded item panel. */
        public Builder backMenuColor(int backMenuColor) {
            this.backMenuColor = backMenuColor;
            return this;
        }

        /** Background of the logo button. */
        public Builder setBgDrawable(Drawable bgDrawable) {
            this.bgDrawable = bgDrawable;
            return this;
        }

        public Builder setFloatItems(List<FloatItem> floatItems) {
            this.floatItems = floatItems;
            return this;
        }

        /** 1 puts the menu on the right edge; any other value on the left edge. */
        public Builder defaultLocation(int defaultLocation) {
            this.defaultLocation = defaultLocation;
            return this;
        }

        /** true: a small red dot on the logo's top corner. */
        public Builder drawRedPointNum(boolean drawRedPointNum) {
            this.drawRedPointNum = drawRedPointNum;
            return this;
        }

        /** Adds the menu to the activity's content, top corner of the chosen side. */
        public void showWithListener(FloatMenuView.OnMenuClickListener listener) {
            if (activity == null) {
                throw new IllegalStateException("withActivity was not called");
            }
            FloatMenuView view = new FloatMenuView(this, listener);
            int side = defaultLocation == 1 ? Gravity.RIGHT : Gravity.LEFT;
            activity.addContentView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | side));
        }
    }
}
