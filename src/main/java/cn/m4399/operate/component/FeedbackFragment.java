/*
 * Builds the feedback page's url from the game key, the device id and the signed-in user's uid and
 * access token, then opens it as an HtmlFragment page inside OperateActivity. The caller chooses
 * whether the page covers the status bar.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * The feedback page, for the player signed in on this device.
 */
public class FeedbackFragment extends HtmlFragment {
    private static final String FEEDBACK_URL = "https://my.sdk-host.example/feedback/index.html";

    /**
     * @param fullscreen true to cover the status bar too.
     */
    public static void open(Activity activity, boolean fullscreen) {
        // The user is read at the moment the page opens, so the url carries the credentials
        // current at that time.
        UserModel user = ActivityTracker.getInstance().getUser();
        // Uri.Builder encodes each query value, so tokens containing '&' or '=' do not break the
        // url.
        String url = Uri.parse(FEEDBACK_URL).buildUpon()
                .appendQueryParameter("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .appendQueryParameter("udid", ActivityTracker.getInstance().deviceId())
                .appendQueryParameter("uid", user.uid)
                .appendQueryParameter("accessToken", user.accessToken)
                .build().toString();

        // A mode of 0 leaves the status bar visible; MODE_FULL_SCREEN covers it.
        HtmlFragment.builder().fragment(FeedbackFragment.class)
                .title(ResUtils.stringId("m4399_ope_feedback_title"))
                .url(url)
                .mode(fullscreen ? MODE_FULL_SCREEN : 0)
                .start(activity, OperateActivity.class);
    }
}
