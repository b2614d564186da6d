/*
 * Base of the SDK's pages. A subclass names its layout in getLayoutId; onCreateView inflates it,
 * and initView, run from onViewCreated, wires up the inflated views. The helpers findView,
 * setViewVisible, setOrientation and finish do nothing, or return null, when the view or the
 * activity is gone, so they can be called late in the lifecycle.
 */
package cn.m4399.operate.support.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.ActivityUtils;

/**
 * A page of the SDK, hosted by an {@link AbsActivity}: its layout, set up in {@link #initView()}
 * once the view is created.
 */
public abstract class AbsFragment extends Fragment {
    static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";

    protected abstract int getLayoutId();

    protected abstract void initView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView runs after onCreateView has returned, so findView already reaches the new
        // layout through getView().
        initView();
    }

    /**
     * The back key, given to the page first.
     *
     * @return true when the page took it, so the activity does not go back.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The page's title, from its arguments.
     */
    protected CharSequence getTitle() {
        return getArguments() != null ? getArguments().getCharSequence(KEY_FRAGMENT_TITLE) : null;
    }

    protected View findView(int id) {
        // getView() is null before onCreateView and after onDestroyView, so callers then get null
        // and no exception.
        return getView() != null ? getView().findViewById(id) : null;
    }

    protected void setViewVisible(int id, boolean visible) {
        View view = findView(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void setOrientation(int orientation) {
        // The request is dropped when ActivityUtils.isAlive rejects the activity.
        if (ActivityUtils.isAlive(getActivity())) {
            getActivity().setRequestedOrientation(orientation);
        }
    }

    /**
     * Closes the page with its activity.
     */
    protected void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
