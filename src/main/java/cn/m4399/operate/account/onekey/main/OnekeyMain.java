/*
 * Fetches the one-key login settings for this game key and device, and keeps the title and privacy
 * links for the auth page. fetch() must finish before getTitle, getLinkArray or onAuthPageResumed
 * show the server's values. Until then they give an empty title and an empty array. The parsed
 * OnekeyResult is passed on to the caller, which reads the two button links from it.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.TextView;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the game's server says the one-key login shows: the auth page's title, the game's own
 * privacy links, and where the page's two extra buttons lead.
 */
public class OnekeyMain {
    private static final String INFO_URL = "https://m.gameapi.example/openapiv2/onekey-index.html";

    /**
     * Defaults that hold until a fetch succeeds, so callers never get null.
     */
    private String title = "";
    private JSONArray links = new JSONArray();

    public JSONArray getLinkArray() {
        return links;
    }

    public String getTitle() {
        return title;
    }

    public void fetch(final ResultCallback<OnekeyResult> callback) {
        NetworkRequest.post().url(INFO_URL)
                .addBodyParam("game_key", AppContext.config().appKey)
                .addBodyParam("device", ActivityTracker.getInstance().deviceId())
                .execute(OnekeyResult.class, new ResultCallback<OnekeyResult>() {
                    @Override
                    public void onResult(AlResult<OnekeyResult> result) {
                        // A failed fetch leaves the earlier title and links in place.
                        if (result.success()) {
                            title = result.data().title;
                            links = result.data().links;
                        }
                        // The caller is told in every case, and only after the fields are updated.
                        callback.onResult(result);
                    }
                });
    }

    /**
     * Shows the title on the operator's auth page.
     */
    public void onAuthPageResumed(Activity activity) {
        TextView titleView = activity.findViewById(ResUtils.id("ct_account_webview_title"));
        // An empty title leaves the title the page already shows. A layout without this view is
        // skipped.
        if (titleView != null && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    public static class OnekeyResult implements ResponseParser {
        /** Where the extra buttons lead: the left (primary) and the right one. */
        public String primaryLink;
        public String secondaryLink;
        String title;
        JSONArray links;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Success depends on the "code" field in the body, not on the HTTP status. A missing
            // field reads as 0 and counts as failure.
            return json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
            title = json.optString("title");
            // A missing or non-array "links" becomes an empty array, so links is never null after
            // a parse.
            links = json.optJSONArray("links") != null ? json.optJSONArray("links") : new JSONArray();
            // optString gives "" for a missing link.
            primaryLink = json.optString("primary_link");
            secondaryLink = json.optString("secondary_link");
        }
    }
}
