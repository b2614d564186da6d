/*
 * Opens exclusive-event pages in an HtmlDialog. Their urls come from the tracked config's
 * exclusive activities, keyed by module or action name. It is a lazily created singleton.
 * checkCode adds the game's code to the url and reports back through the listener.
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

import org.json.JSONObject;

/**
 * The exclusive agent's events for the game (独家活动): a page for each module the server lists.
 */
public class DujiaActivity {

    /**
     * The only instance is the holder's.
     */
    private DujiaActivity() {
    }

    public static DujiaActivity getInstance() {
        // The holder class is only loaded on the first call, so the instance is created then
        // without any locking.
        return InstanceHolder.INSTANCE;
    }

    private JSONObject activities() {
        // Read fresh on each call, so config changes are seen.
        return ActivityTracker.getInstance().config().exclusive.activities;
    }

    public boolean hasActivities() {
        // Having any key at all counts as having activities.
        return activities().length() > 0;
    }

    public boolean isActivityEnabled() {
        // The config flag and at least one entry must both hold.
        return ActivityTracker.getInstance().config().exclusive.enabled && hasActivities();
    }

    public void openActivity(Activity activity, String module) {
        // An unknown module gives an empty url, and show then does nothing.
        show(activity, activities().optString(module), null, null);
    }

    /**
     * Opens the event of the action with the game's code; the listener hears 0 once the page is
     * closed, or 1 at once when there is no such event.
     */
    public void checkCode(String action, String value, OpeResultListener listener) {
        String url = activities().optString(action);
        if (TextUtils.isEmpty(url)) {
            // If there is no url for the action, the listener hears 1 with the action, right away
            // and on this thread.
            listener.onResult(1, action);
            return;
        }
        // The code is added as a query parameter. For example, an action url ".../a?x=1" with
        // value "C9" becomes ".../a?x=1&code=C9".
        show(ActivityTracker.getInstance().getActivity(),
                Uri.parse(url).buildUpon().appendQueryParameter("code", value).build().toString(), action, listener);
    }

    private void show(Activity activity, String url, final String action, final OpeResultListener listener) {
        // With an empty url or no live activity, nothing opens and the listener is never called.
        if (TextUtils.isEmpty(url) || !ActivityUtils.isAlive(activity)) {
            return;
        }
        HtmlDialog dialog = new HtmlDialog(activity, url, HtmlDialog.NAVIGATION_PAGE_TITLE,
                new AbsDialog.DialogBuilder());
        // Only checkCode passes a listener. It hears 0 once, however the page is closed.
        if (listener != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    listener.onResult(0, action);
                }
            });
        }
        dialog.show();
    }

    /**
     * Holds the single instance for lazy loading.
     */
    static class InstanceHolder {
        private static final DujiaActivity INSTANCE = new DujiaActivity();
    }
}
