/*
 * Chained setters over an inflated navigation bar. Each setter looks up its view under root by
 * resource name and does nothing when the layout lacks that view.
 */
package cn.m4399.operate.support.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtils;

/**
 * The title bar of a page (m4399_navigation_bar): the back key, the title and actions on its
 * right (m4399_id_ll_actions).
 */
public class TitleBar {
    /**
     * The view the bar's children are looked up under; it must not be null.
     */
    private final View root;

    public TitleBar(View root) {
        this.root = root;
    }

    public TitleBar setTitle(CharSequence title) {
        View view = root.findViewById(ResUtils.id("m4399_id_tv_title"));
        if (view instanceof TextView) {
            ((TextView) view).setText(title);
        }
        return this;
    }

    public TitleBar setBackAction(View.OnClickListener listener) {
        View back = root.findViewById(ResUtils.id("m4399_id_iv_back"));
        if (back != null) {
            back.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * Adds a plain text to the actions.
     */
    public TitleBar addAction(int textId) {
        // Without an actions container, the text is dropped.
        ViewGroup actions = actions();
        if (actions != null) {
            TextView text = new TextView(root.getContext());
            text.setText(textId);
            actions.addView(text);
        }
        return this;
    }

    /**
     * Adds the layout to the actions, answering taps with the listener.
     */
    public TitleBar addAction(int layoutId, View.OnClickListener listener) {
        ViewGroup actions = actions();
        if (actions != null) {
            // Inflated with the container for its layout params but not attached, then added once
            // by addView.
            View action = LayoutInflater.from(root.getContext()).inflate(layoutId, actions, false);
            action.setOnClickListener(listener);
            actions.addView(action);
        }
        return this;
    }

    private ViewGroup actions() {
        // Null when the layout has no actions container, which both addAction forms check.
        return root.findViewById(ResUtils.id("m4399_id_ll_actions"));
    }
}
