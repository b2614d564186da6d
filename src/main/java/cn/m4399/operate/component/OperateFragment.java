/*
 * A base page that makes each subclass declare its navigation bar type and set up its views once
 * Android has created them. close() finishes the whole host activity, not just this fragment.
 */
package cn.m4399.operate.component;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A page of the SDK hosted by {@link OperateActivity}: it says which navigation bar it shows and
 * sets up its views once they are created.
 */
public abstract class OperateFragment extends Fragment {

    /**
     * The navigation bar the page shows, 0 for none.
     */
    protected abstract int navBarType();

    /**
     * Sets up the page's views, once they are created.
     */
    protected abstract void initUI();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base call, when the fragment's view exists, so initUI can look up child
        // views.
        initUI();
    }

    /**
     * Closes the page with its activity.
     */
    protected void close() {
        // A detached fragment has no activity, so close does nothing in that case.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
