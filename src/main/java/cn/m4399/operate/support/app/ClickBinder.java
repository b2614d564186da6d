/*
 * Wraps a view that may be null so a listener can be set without a null check; setOnClick returns
 * the binder for chaining.
 */
package cn.m4399.operate.support.app;

import android.view.View;

/**
 * Binds a tap listener to a view, when there is one.
 */
public class ClickBinder {
    private final View view;

    public ClickBinder(View view) {
        this.view = view;
    }

    public ClickBinder setOnClick(View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return this;
    }
}
