/*
 * Opens the store page in an HtmlDialog built from the configured store URL plus one query
 * parameter, and tracks in pending whether that dialog is up. Both entry points go through show,
 * which does nothing unless a store URL is configured and the activity is alive.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * The exclusive agent's store: its page, at a tab or for a method of the game's.
 */
public class StoreHelper {
    private boolean pending;

    private StoreHelper() {
    }

    /**
     * Holder idiom: the class loader creates the instance once, when InstanceHolder is first
     * loaded.
     */
    public static StoreHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public boolean isEnabled() {
        return !TextUtils.isEmpty(ActivityTracker.getInstance().config().exclusive.storeUrl);
    }

    /**
     * The store page is open.
     */
    public boolean isPending() {
        return pending;
    }

    public void open(Activity activity, String tabId) {
        show(activity, "tab", tabId, null);
    }

    /**
     * Opens the store for the method, with its argument; the listener hears 0 and the method once
     * the page is closed.
     */
    public void openWithListener(String method, String arg, OpeResultListener listener) {
        show(ActivityTracker.getInstance().getActivity(), method, arg, listener);
    }

    private void show(Activity activity, String key, String value, final OpeResultListener listener) {
        // On this early return the listener is never called, so a caller waiting for it hears
        // nothing.
        if (!isEnabled() || !ActivityUtils.isAlive(activity)) {
            return;
        }
        // The parameter is encoded and appended to any query the URL already has: a store URL
        // ending in ?a=1 with tab 3 gives ?a=1&tab=3.
        final String url = Uri.parse(ActivityTracker.getInstance().config().exclusive.storeUrl).buildUpon()
                .appendQueryParameter(key, value).build().toString();
        HtmlDialog dialog = new HtmlDialog(activity, url, HtmlDialog.NAVIGATION_PAGE_TITLE,
                new AbsDialog.DialogBuilder());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                pending = false;
                if (listener != null) {
                    // The listener gets the URL that was opened, not the method name.
                    listener.onResult(0, url);
                }
            }
        });
        // Set before show, so isPending is already true while the dialog appears.
        pending = true;
        dialog.show();
    }

    static class InstanceHolder {
        private static final StoreHelper INSTANCE = new StoreHelper();
    }
}
