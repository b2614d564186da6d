/*
 * Picks a status page in getLayoutId, passing whether this fragment was created as settled, and
 * shows that page in initView. onStatusChanged adds a new fragment marked settled, so a rebuilt
 * page never gets the unsettled page again.
 */
package cn.m4399.operate.recharge.status;

import android.os.Bundle;

import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * The status page of the recharge, built for its current status; it is built again whenever the
 * status changes. Paid orders first show a short page while their success info loads.
 */
public class StatusFragment extends AbsFragment implements StatusCallback {
    private static final String KEY_SETTLED = "StatusFragment.KEY_SETTLED";
    private PayStatusPage status;

    @Override
    protected int getLayoutId() {
        // No arguments means a first build, so createStatus receives true.
        boolean settled = getArguments() != null && getArguments().getBoolean(KEY_SETTLED);
        // The page is chosen here, not in initView, because the layout id comes from the chosen
        // page.
        status = PayStatusFactory.createStatus(!settled);
        return status.layoutId;
    }

    @Override
    protected void initView() {
        status.showContent((AbsActivity) getActivity(), getView(), this);
    }

    /**
     * An order being paid elsewhere (code 2) is asked after again when the player comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (status instanceof PayStatusFactory.HistoryAbnormalStatus) {
            ((PayStatusFactory.HistoryAbnormalStatus) status).queryOrder(getActivity(), this);
        }
    }

    @Override
    public void onStatusChanged() {
        // A change reported after the fragment left its activity, or in a host that is not an
        // AbsActivity, is dropped.
        if (!isAdded() || !(getActivity() instanceof AbsActivity)) {
            return;
        }
        StatusFragment next = new StatusFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(KEY_SETTLED, true);
        next.setArguments(arguments);
        ((AbsActivity) getActivity()).addFragment(next, false);
    }
}
