/*
 * Reads resources of the app's package through the Resources of AppContext, so it works only after
 * AppContext is initialised. The id methods look a resource up by name and type at run time with
 * getIdentifier. The value getters take such an id, and the display helpers read the screen's
 * metrics.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.DisplayMetrics;

/**
 * Resources of the app's package, looked up by name: ids, and the values behind them.
 */
public final class ResUtils {
    private ResUtils() {
    }

    private static int identifier(String name, String type) {
        Context context = AppContext.context();
        // Searches the app's own package, so the names must be those merged into it; a name that
        // is not found gives 0.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int stringId(String name) {
        return identifier(name, "string");
    }

    public static int layoutId(String name) {
        return identifier(name, "layout");
    }

    public static int drawableId(String name) {
        return identifier(name, "drawable");
    }

    public static int colorId(String name) {
        return identifier(name, "color");
    }

    public static int dimenId(String name) {
        return identifier(name, "dimen");
    }

    public static int style(String name) {
        return identifier(name, "style");
    }

    public static int animId(String name) {
        return identifier(name, "anim");
    }

    public static Resources resources() {
        return AppContext.context().getResources();
    }

    public static String getString(int id) {
        return resources().getString(id);
    }

    public static String getString(String name) {
        // An unknown name gives id 0, for which getString throws Resources.NotFoundException.
        return getString(stringId(name));
    }

    /**
     * The string resource id, filled in like String.format.
     */
    public static String format(int id, Object... args) {
        // The resource string is the format, so a string "%1$d coins" with 5 gives "5 coins".
        return resources().getString(id, args);
    }

    public static String format(String format, Object... args) {
        // Formats a literal format string in the default locale.
        return String.format(format, args);
    }

    public static CharSequence toSpannable(CharSequence text) {
        return new SpannableString(text);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(int id) {
        // The form that takes no theme, which works on all API levels.
        return resources().getColor(id);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(int id) {
        return resources().getDrawable(id);
    }

    /**
     * The dimension resource in whole pixels.
     */
    public static int dimension(int id) {
        // Rounded to whole pixels, and a non-zero size gives at least 1 pixel.
        return resources().getDimensionPixelSize(id);
    }

    public static DisplayMetrics displayMetrics() {
        return resources().getDisplayMetrics();
    }

    public static int dpToPx(float dp) {
        // Adds 0.5 before truncating, to round to the nearest pixel: 3dp at density 1.5 is 4.5,
        // plus 0.5 gives 5.
        return (int) (dp * displayMetrics().density + 0.5f);
    }

    public static int screenWidth() {
        // Follows the current orientation, so it changes when the screen turns.
        return displayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return displayMetrics().heightPixels;
    }
}
