// Plain stand-in for the jacky float-menu UI library, written for this project from its callers; not the vendor's code.
package com.jacky.floatview;

import android.graphics.Bitmap;

/** One entry of the float menu. */
public class FloatItem {

    final String title;
    final int titleColor;
    final int bgColor;
    final Bitmap icon;
    final String tag;

    public FloatItem(String title, int titleColor, int bgColor, Bitmap icon, String tag) {
        this.title = title;
        this.titleColor = titleColor;
        this.bgColor = bgColor;
        this.icon = icon;
        this.tag = tag;
    }
}
