/*
 * Base for parsers that read the attributes of one view tag in a layout XML. A subclass names the
 * view id it owns through matchesId and turns each attribute into a field in applyAttribute.
 * parseAttributes walks the parser's current tag and feeds every attribute through applyAttribute.
 * The static helpers convert raw attribute strings into colors, sizes and text, and return the
 * given default when anything throws.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.DisplayMetrics;

import cn.m4399.operate.support.ResUtils;

abstract class AttrParser {
    /**
     * Computed once, when the class loads, in dp. For example, 1920 px at density 3.0 gives 640.
     * Subclasses derive their margins from it.
     */
    protected static int screenHeightDp = computeScreenHeight();

    static int computeScreenHeight() {
        DisplayMetrics dm = ResUtils.resources().getDisplayMetrics();
        return (int) (dm.heightPixels / dm.density);
    }

    // Parses a color literal or an @resource id, falling back to the default.
    static int parseColor(String color, int defaultColor) {
        try {
            // "@123" loads color resource 123, and anything else goes to Color.parseColor, such as
            // "#ff0000". A null or malformed value is caught and yields defaultColor.
            return color.startsWith("@") ?
                    ResUtils.resources().getColor(
                            Integer.parseInt(color.replace("@", ""))) :
                    Color.parseColor(color);
        } catch (Throwable e) {
            e.printStackTrace();
            return defaultColor;
        }
    }

    static String getResourceName(int id, String defaultResName) {
        try {
            // Returns the bare entry name of the resource. An unknown id such as 0 throws inside,
            // so the default name comes back.
            return ResUtils.resources().getResourceEntryName(id);
        } catch (Throwable e) {
            e.printStackTrace();
            return defaultResName;
        }
    }

    static int parseDip(String value, int dip) {
        try {
            // "24.7dip" gives 24 (truncated). "@id" reads a dimension in px and converts it with
            // pxToSp. Any other form, or any failure, gives dip.
            return value.endsWith("dip") ?
                    (int) Float.parseFloat(value.replace("dip", "")) :
                    value.startsWith("@") ?
                            DimenUtil.pxToSp(
                                    ResUtils.dimension(
                                            Integer.parseInt(value.replace("@", "")))) :
                            dip;
        } catch (Throwable e) {
            e.printStackTrace();
            return dip;
        }
    }

    static String parseText(String config, int defaultRes) {
        try {
            // "@id" loads that string resource, and any other value is used as literal text. A
            // failure returns the default string resource.
            return config.startsWith("@") ?
                    ResUtils.getString(Integer.parseInt(config.replace("@", ""))) : config;
        } catch (Throwable e) {
            e.printStackTrace();
            return ResUtils.getString(defaultRes);
        }
    }

    static int parseSp(String textSize, int defaultSize) {
        try {
            // "15.5sp" gives 15. "@id" goes through a dimension and pxToSp. Anything else, or a
            // failure, gives defaultSize.
            return textSize.endsWith("sp") ?
                    (int) Float.parseFloat(textSize.replace("sp", "")) :
                    textSize.startsWith("@") ?
                            DimenUtil.pxToSp(
                                    ResUtils.dimension(
                                            Integer.parseInt(textSize.replace("@", "")))) :
                            defaultSize;

        } catch (Throwable e) {
            e.printStackTrace();
            return defaultSize;
        }
    }

    abstract boolean matchesId(int xmlId);

    abstract void applyAttribute(String name, String value, int resourceId);

    void parseAttributes(XmlResourceParser parser) {
        for (int i = 0, l = parser.getAttributeCount(); i < l; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            // The resource value is 0 when the attribute holds a literal rather than a reference.
            int id = parser.getAttributeResourceValue(i, 0);
            applyAttribute(name, value, id);
        }
    }
}
