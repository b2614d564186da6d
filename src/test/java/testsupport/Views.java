/*
 * Walks view trees depth first and skips any view that is not VISIBLE, together with its children.
 * find() collects the views of a type in tree order, texts() maps the TextViews found to their
 * strings, and inWindows() searches every root view the window manager holds.
 */
package testsupport;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * What a screen shows: the texts of its visible views, and its views of a type.
 */
public final class Views {
    private Views() {
    }

    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Includes empty texts and TextView subclasses such as buttons, in tree order.
        for (TextView view : find(root, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** The view of this id name showing this text in any window (a banner's, say), or null. */
    public static View inWindows(String idName, String text) {
        // Roots of all windows the window manager tracks; the attached check below leaves out
        // removed ones.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View view = root.findViewById(ResUtils.id(idName));
            if (view instanceof TextView && root.isAttachedToWindow()
                    && text.equals(((TextView) view).getText().toString())) {
                return view;
            }
        }
        return null;
    }

    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // An invisible or gone parent hides its children, so the whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A matching view group is added before its children, so outer views come first in the
        // list.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
