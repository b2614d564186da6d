package cn.m4399.operate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.ResUtils;

public class ViewClickBinder {

    /**
     * Bind on click listener for view in the specified activity.
     *
     * @param activity The operation activity.
     * @param bindings Bindings of view click listener.
     */
    public static void bindActivityClicks(Activity activity, LoginOptions.ExtraButton[] bindings) {
        // The container may be absent from the layout; bindClicks then returns false and binds
        // nothing.
        ViewGroup container = activity.findViewById(
                ResUtils.id("ct_account_extend_view_container"));
        bindClicks(container, bindings);
    }

    /**
     * Bind on click listener for view in the specified view group.
     *
     * @param parent   The view group to findViewById.
     * @param bindings Bindings of view click listener.
     * @return True if the parent and the bindings are given.
     */
    public static boolean bindClicks(ViewGroup parent, LoginOptions.ExtraButton[] bindings) {
        // An empty or missing array binds nothing; a true result still does not mean any view
        // matched.
        if (parent == null || bindings == null || bindings.length <= 0) {
            return false;
        }

        for (LoginOptions.ExtraButton binding : bindings) {
            View view = parent.findViewById(binding.viewId);
            // Bindings whose view is not under parent, or that have no listener, are skipped
            // silently.
            if (view != null && binding.listener != null) {
                // Views that are not clickable by default need focus and click enabled before a
                // listener has any effect.
                view.setFocusable(true);
                view.setClickable(true);
                view.setOnClickListener(binding.listener);
            }
        }

        return true;
    }
}
