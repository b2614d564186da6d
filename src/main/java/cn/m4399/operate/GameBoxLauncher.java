/*
 * Builds one Android intent aimed at a page of the game box app, then starts it, or, when nothing
 * on the device resolves it, shows an HTML dialog or opens a download fallback page. Callers chain
 * one open* method, which sets the shared intent field and often fallbackPage, add optional
 * setters for title, landscape and htmlUrl, and finish with launchWithCallback or
 * launchHtmlDialog. Most builders copy the configured game id, client id, user uid, access token
 * and device id from the ActivityTracker singleton into extras. Each open* call replaces the
 * previous intent, so only the last one chosen is launched, while fallbackPage keeps whatever
 * value was last assigned to it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsDialog;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Opens pages of the game box app.
 */
public class GameBoxLauncher {
    /**
     * Intents with the router action name their target page in a routerUrl extra; the other
     * actions below address a page directly.
     */
    public final static String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";
    public final static String ACTION_OAUTH = "com.m4399.gamecenter.action.OAUTH";
    public final static String ACTION_SWITCH_USER = "com.m4399.gamecenter.action.SWITCH_USER";
    private final static String ACTION_FORUMS_DETAILS = "com.m4399.gamecenter.action.FORUMS_DETAILS";
    private final static String ACTION_ZONE_TOPIC = "com.m4399.gamecenter.action.ZONE_TOPIC";
    private final static String ACTION_ZONE_PUBLISH = "com.m4399.gamecenter.action.ZONE_PUBLISH";
    private final static String ACTION_GAME_DETAILS = "com.m4399.gamecenter.action.GAME_DETAILS";
    public final static String ACTION_SHARE = "com.m4399.gamecenter.action.SHARE";

    /**
     * Values for the current-tab extra written by createGameDetailIntent.
     */
    private final static int TAB_HOME = 0;
    private final static int TAB_STRATEGY = 1;
    private final static int TAB_DETAIL = 3;
    private final static int TAB_GIFT = 4;

    /**
     * Stays null until an open* method or launch assigns it; launch can leave it null, and both
     * launch paths treat null like an unresolvable intent.
     */
    private Intent intent;
    private boolean landscape;
    /**
     * When non-empty, launchHtmlDialog shows this page in a dialog instead of opening the download
     * fallback.
     */
    private String htmlUrl;
    private CharSequence title;
    /**
     * Set only by openWebView, and once set it is never cleared; it makes the HTML fallback use
     * the tool orientation dialog.
     */
    private boolean isToolDialog;
    /**
     * Page handed to GameBoxDownloader when the intent is null or unresolvable.
     */
    private String fallbackPage;

    {
        // Every launcher starts with the configured default page; section-specific open* methods
        // overwrite it.
        fallbackPage = GameBoxDownloader.getConfig().defaultPage;
    }

    /**
     * The game id comes from the tracker's box config, so tabs always refer to the configured
     * game.
     */
    private Intent createTabIntent(int tab) {
        int gameId = getTracker().config().box.gameId;
        return createGameDetailIntent(tab, gameId);
    }

    /**
     * Shared by createTabIntent and openGameDetailById; the tab value selects which tab the detail
     * page opens on.
     */
    private Intent createGameDetailIntent(int tab, int gameId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", gameId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", tab);
        return intent;
    }

    /**
     * The source extra is added only for a non-empty from, so null or "" leaves it absent.
     */
    private Intent createPostDetailIntent(int postId, int forumsId, String from) {
        Intent intent = new Intent(ACTION_ROUTER);

        intent.putExtra("routerUrl", "gamehub/post_detail");
        intent.putExtra("intent.extra.gamehub.post.id", postId);
        intent.putExtra("intent.extra.gamehub.forums.id", forumsId);
        if (StringUtils.isNotEmpty(from)) {
            intent.putExtra("intent.extra.gamehub.forum.from", from);
        }

        return intent;
    }

    /**
     * The url is URL-encoded so its own ? and = characters stay inside the id/url query; for
     * example, id 12 with url a?b=1 gives activityDetail?id=12&url=a%3Fb%3D1. A fixed Locale keeps
     * %d as plain ASCII digits whatever the device locale is.
     */
    private Intent createActivityDetailIntent(int id, String url) {
        String uri = String.format(Locale.CHINA, "m4399://activityDetail?id=%d&url=%s", id,
                URLEncoder.encode(url));
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * A toolId of -1 and a null title leave their extras out; the url extra is always put.
     */
    private Intent createWebViewIntent(int toolId, String title, String url) {
        Intent intent = new Intent(ACTION_ROUTER);

        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "game/tool/webview");

        if (toolId != -1) {
            intent.putExtra("intent.extra.game.tool.id", toolId);
        }
        if (title != null) {
            intent.putExtra("intent.extra.webview.title", title);
        }
        intent.putExtra("intent.extra.webview.url", url);

        return intent;
    }

    /**
     * Carries the user's uid and access token together with the client, game and device ids, so
     * the coupon page can identify the player.
     */
    private Intent createCouponIntent(String couponId) {
        Intent intent = new Intent(ACTION_ROUTER);

        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "coupon/center");
        intent.putExtra("client_id", getTracker().config().game.clientId);
        intent.putExtra("game_id", getTracker().config().box.gameId);
        intent.putExtra("uid", getTracker().getUser().uid);
        intent.putExtra("access_token", getTracker().getUser().accessToken);
        intent.putExtra("device_id", ActivityTracker.getInstance().deviceId());

        intent.putExtra("coupon_id", couponId);

        return intent;
    }

    /**
     * Pulls game name, hub and forum ids from the tracker's config; gameIcon, path, thumb, size
     * and duration describe the video being published.
     */
    private Intent createVideoPublishIntent(String gameIcon, String path, String thumb, long size,
            int duration) {
        Intent intent = new Intent(ACTION_ROUTER);

        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "playervideo/publish");

        intent.putExtra("intent.extra.game.id", getTracker().config().box.gameId);
        intent.putExtra("intent.extra.game.name", getTracker().config().game.name);
        intent.putExtra("intent.extra.game.icon", gameIcon);
        intent.putExtra("intent.extra.gamehub.id", getTracker().config().box.gamehubId);
        intent.putExtra("intent.extra.game.forums.id", getTracker().config().box.forumsId);
        intent.putExtra("intent.extra.show.contribute", true);
        intent.putExtra("video_path", path);
        intent.putExtra("video_cover", thumb);
        intent.putExtra("video_size", size);
        intent.putExtra("video_duration", duration);
        intent.putExtra("intent_open_home", 0);

        return intent;
    }

    /**
     * Expects intent to be non-null, which both callers check first. A dead activity shows a toast
     * and yields BAD without starting anything; an exception while starting shows a different
     * toast, is printed and reported with the intent and the activity's class name, and also
     * yields BAD.
     */
    private void launchGameBox(Activity activity, final ResultCallback<Void> callback) {
        Logger.debug("Use GameBox Intent, action=[%s], extra=[%s]", intent.getAction(),
                intent.getExtras());

        try {
            AlResult<Void> r;
            if (ActivityUtils.isAlive(activity)) {
                activity.startActivity(intent);
                AppContext.TransitionAnim anim = AppContext.transitionAnim();
                // Called right after startActivity so the configured enter and exit animations
                // replace the default transition.
                activity.overridePendingTransition(anim.enterAnim, anim.exitAnim);
                r = AlResult.OK;
            } else {
                Toaster.show(ResUtils.stringId("m4399_ope_game_box_start_error_activity"));
                Logger.warn("page error, retry later");
                r = AlResult.BAD;
            }
            callback.onResult(r);
        } catch (Exception e) {
            Toaster.show(ResUtils.stringId("m4399_ope_game_box_start_error"));
            e.printStackTrace();
            // Report
            new ErrorReport()
                    .tag("operate.gamebox.launch_app")
                    .intent(intent)
                    .exception(e)
                    .source(activity.getClass().getSimpleName())
                    .report();

            callback.onResult(AlResult.BAD);
        }
    }

    /**
     * Opens the creator center, tagging the request as coming from the SDK and passing the user's
     * credentials.
     */
    private Intent createCreatorCenterIntent() {
        Intent intent = new Intent(ACTION_ROUTER);

        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "creator/center");
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", getTracker().getUser().accessToken);
        intent.putExtra("uid", getTracker().getUser().uid);
        intent.putExtra("client_id", getTracker().config().game.clientId);

        return intent;
    }

    /**
     * Sets no package, unlike most builders here, so resolution depends only on the router action.
     */
    private Intent createGiftIntent(int id) {
        Intent intent = new Intent(ACTION_ROUTER);

        intent.putExtra("routerUrl", "gift/detail");
        intent.putExtra("intent.extra.gift.id", id);

        return intent;
    }

    /**
     * Whatever app handles the URI's scheme resolves this intent; openUri sets no fallback of its
     * own.
     */
    private Intent createViewIntent(String uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        return intent;
    }

    /**
     * Uses the zone-topic action directly rather than the router, passing only the configured game
     * id.
     */
    private Intent createZoneTopicIntent() {
        Intent intent = new Intent(ACTION_ZONE_TOPIC);

        intent.putExtra("game_id", getTracker().config().box.gameId);

        return intent;
    }

    /**
     * Puts game_id as a String, while the router builders put it as an int; openOwnGameDetails
     * does the conversion.
     */
    private Intent createGameDetailsIntent(String gameId) {
        Intent intent = new Intent(ACTION_GAME_DETAILS);

        intent.putExtra("game_id", gameId);
        intent.putExtra("device_id", ActivityTracker.getInstance().deviceId());

        return intent;
    }

    /**
     * Sends both the hub id (as circle_id) and the forums id from the box config, plus the user's
     * credentials.
     */
    private Intent createForumsIntent() {
        Intent intent = new Intent(ACTION_FORUMS_DETAILS);

        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("circle_id", getTracker().config().box.gamehubId);
        intent.putExtra("forums_id", getTracker().config().box.forumsId);
        intent.putExtra("uid", getTracker().getUser().uid);
        intent.putExtra("access_token", getTracker().getUser().accessToken);
        intent.putExtra("game_id", getTracker().config().box.gameId);
        intent.putExtra("device_id", ActivityTracker.getInstance().deviceId());
        intent.putExtra("client_id", getTracker().config().game.clientId);

        return intent;
    }

    /**
     * Shared by openGiftAction and openShare; the caller's action is used as is, with the same
     * identity extras attached.
     */
    private Intent createActionIntent(String action) {
        Intent intent = new Intent(action);

        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("client_id", getTracker().config().game.clientId);
        intent.putExtra("game_id", getTracker().config().box.gameId);
        intent.putExtra("uid", getTracker().getUser().uid);
        intent.putExtra("access_token", getTracker().getUser().accessToken);
        intent.putExtra("device_id", ActivityTracker.getInstance().deviceId());

        return intent;
    }

    /**
     * Same identity extras as createActionIntent, plus the path of the image to share.
     */
    private Intent createZonePublishIntent(String shareImgPath) {
        Intent intent = new Intent(ACTION_ZONE_PUBLISH);

        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("uid", getTracker().getUser().uid);
        intent.putExtra("game_id", getTracker().config().box.gameId);
        intent.putExtra("client_id", getTracker().config().game.clientId);
        intent.putExtra("access_token", getTracker().getUser().accessToken);
        intent.putExtra("device_id", ActivityTracker.getInstance().deviceId());
        intent.putExtra("share_img_path", shareImgPath);
        return intent;
    }

    private ActivityTracker getTracker() {
        return ActivityTracker.getInstance();
    }

    /**
     * Passes the caller's argument and the game box package name to
     * ActivityUtils.isActionAvailable and returns its answer.
     */
    public static boolean isGameBoxInstalled(String packageName) {
        return ActivityUtils.isActionAvailable(packageName, "com.m4399.gamecenter");
    }

    private Intent createPostPublishIntent() {
        Intent intent = new Intent(ACTION_ROUTER);

        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "gamehub/post_publish");

        // If reading the hub id throws, the stack trace is printed and the intent is built without
        // that extra; the remaining extras are still added.
        try {
            intent.putExtra("intent.extra.gamehub.id", getTracker().config().box.gamehubId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("intent.extra.game.forums.id", getTracker().config().box.forumsId);
        intent.putExtra("intent.extra.is.selected.qa", true);
        intent.putExtra("intent.extra.gamehub.publish.from", 3);

        return intent;
    }

    /**
     * Opens the VIP page, tagging the request as coming from the SDK and passing the user's
     * credentials.
     */
    private Intent createVipIntent() {
        Intent intent = new Intent(ACTION_ROUTER);

        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "box/vip");
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", getTracker().getUser().accessToken);
        intent.putExtra("uid", getTracker().getUser().uid);
        intent.putExtra("client_id", getTracker().config().game.clientId);

        return intent;
    }

    /**
     * Leaves fallbackPage unchanged, so the default page is used unless an earlier call on this
     * launcher replaced it.
     */
    public GameBoxLauncher openGameDetail() {
        intent = createTabIntent(TAB_DETAIL);
        return this;
    }

    public GameBoxLauncher openPostDetail(int postId, int forumsId, String from) {
        fallbackPage = GameBoxDownloader.getConfig().forumPage;
        intent = createPostDetailIntent(postId, forumsId, from);
        return this;
    }

    /**
     * Builds a custom-scheme view intent instead of a router intent, so a different handler
     * resolves it.
     */
    public GameBoxLauncher openActivityDetail(int id, String url) {
        intent = createActivityDetailIntent(id, url);
        return this;
    }

    /**
     * Also marks this launcher as a tool dialog, which takes priority over setLandscape in the
     * HTML fallback.
     */
    public GameBoxLauncher openWebView(int toolId, String title, String url) {
        isToolDialog = true;
        intent = createWebViewIntent(toolId, title, url);
        return this;
    }

    /**
     * openForums, openGiftAction and openStrategy overwrite title, so call setTitle after them to
     * keep a custom title.
     */
    public GameBoxLauncher setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    /**
     * Switches the fallback to the coupon page, so the download route lands there if the game box
     * cannot handle the intent.
     */
    public GameBoxLauncher openCoupon(String couponId) {
        intent = createCouponIntent(couponId);
        fallbackPage = GameBoxDownloader.getConfig().couponPage;
        return this;
    }

    public GameBoxLauncher openVideoPublish(String gameIcon, String path, String thumb, long size,
            int duration) {
        intent = createVideoPublishIntent(gameIcon, path, thumb, size, duration);
        return this;
    }

    /**
     * Discards any earlier open* choice and fallback, using the app's launch intent and the launch
     * page. getLaunchIntentForPackage returns null when the package is not installed, which sends
     * launchHtmlDialog to its HTML or download branch.
     */
    public void launch(Activity activity) {
        fallbackPage = GameBoxDownloader.getConfig().launchPage;
        intent = activity.getPackageManager().getLaunchIntentForPackage("com.m4399.gamecenter");
        launchHtmlDialog(activity);
    }

    /**
     * Starts the prepared intent when it can be resolved.
     * <p/>
     * Otherwise the fallback page is opened for downloading the game box.
     *
     * @param activity 来源活动
     * @param callback 回调
     */
    public void launchWithCallback(Activity activity, ResultCallback<Void> callback) {
        // The game box intent is used only when it is non-null and something on the device can
        // resolve it; otherwise the fallback download page opens and the callback receives BAD.
        if (intent != null && ActivityUtils.isResolvable(intent)) {
            launchGameBox(activity, callback);
        } else {
            new GameBoxDownloader().download(activity, fallbackPage, false);
            callback.onResult(AlResult.BAD);
        }
    }

    /**
     * Hook for subclasses, empty here. Only launchHtmlDialog calls it: false after trying the game
     * box, true after showing an HTML dialog; the download branch and launchWithCallback never
     * call it.
     */
    protected void onFinished(boolean isFirst) {
    }

    public GameBoxLauncher openCreatorCenter() {
        intent = createCreatorCenterIntent();
        return this;
    }

    public GameBoxLauncher openGift(int id) {
        intent = createGiftIntent(id);
        return this;
    }

    /**
     * Only matters when htmlUrl is set and openWebView was not used: false picks the full-screen
     * dialog, true the orientation dialog.
     */
    public GameBoxLauncher setLandscape(boolean flag) {
        landscape = flag;
        return this;
    }

    /**
     * Posts all work to the UI thread, since it may start an activity or show a dialog. The result
     * from launchGameBox goes to a no-op callback, so onFinished(false) runs whether or not the
     * start succeeded.
     */
    public void launchHtmlDialog(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (intent != null && ActivityUtils.isResolvable(intent)) {
                    launchGameBox(activity, new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> r) {
                        }
                    });
                    onFinished(false);
                } else if (TextUtils.isEmpty(htmlUrl)) {
                    new GameBoxDownloader().download(activity, fallbackPage, false);
                } else {
                    // The tool flag is checked before landscape; for example, openWebView followed
                    // by setLandscape(false) still shows HtmlOrientation with the tool key, not
                    // the full-screen dialog.
                    if (isToolDialog) {
                        HtmlOrientation.show(activity, title, htmlUrl, "toolHtmlDialogOrientation");
                    } else if (!landscape) {
                        new HtmlFullScreenDialog(activity, htmlUrl, new AbsDialog.DialogBuilder().setTitle(title)).show();
                    } else {
                        HtmlOrientation.show(activity, title, htmlUrl, "htmlDialogOrientation");
                    }
                    onFinished(true);
                }
            }
        });
    }

    /**
     * Keeps the current fallbackPage, which is the default unless changed earlier on this
     * launcher.
     */
    public GameBoxLauncher openUri(String uri) {
        intent = createViewIntent(uri);
        return this;
    }

    public GameBoxLauncher openZoneTopic() {
        fallbackPage = GameBoxDownloader.getConfig().forumPage;
        intent = createZoneTopicIntent();
        return this;
    }

    /**
     * Opens the home tab of the game with the given id instead of the configured game, falling
     * back to the home page.
     */
    public GameBoxLauncher openGameDetailById(int id) {
        fallbackPage = GameBoxDownloader.getConfig().homePage;
        intent = createGameDetailIntent(TAB_HOME, id);
        return this;
    }

    /**
     * Sets the dialog title from a string resource before building the intent; a later setTitle
     * call can still replace it.
     */
    public GameBoxLauncher openForums() {
        title = ResUtils.getString(ResUtils.stringId("m4399_ope_game_box_game_forum"));
        fallbackPage = GameBoxDownloader.getConfig().forumPage;
        intent = createForumsIntent();
        return this;
    }

    /**
     * The toast appears while the intent is being built, before any launch, and the intent is
     * still created for that action.
     */
    public GameBoxLauncher openGiftAction(String action) {
        if (action.contains("GAME_DETAILS")) {
            Toaster.show(ResUtils.stringId("m4399_ope_game_box_no_gift"));
        }
        title = ResUtils.getString(ResUtils.stringId("m4399_ope_game_box_gift"));
        fallbackPage = GameBoxDownloader.getConfig().giftPage;
        intent = createActionIntent(action);
        return this;
    }

    /**
     * Uses the share action with identity extras and keeps the current fallbackPage.
     */
    public GameBoxLauncher openShare() {
        intent = createActionIntent(ACTION_SHARE);
        return this;
    }

    /**
     * Converts the configured int game id to a String for createGameDetailsIntent.
     */
    public GameBoxLauncher openOwnGameDetails() {
        intent = createGameDetailsIntent(String.valueOf(getTracker().config().box.gameId));
        return this;
    }

    /**
     * Fallback stays unchanged; only the intent is replaced.
     */
    public GameBoxLauncher openZonePublish(String shareImgPath) {
        intent = createZonePublishIntent(shareImgPath);
        return this;
    }

    /**
     * Builds the post-publish router intent, then points the fallback at the post-publish page.
     */
    public GameBoxLauncher openPostPublish() {
        intent = createPostPublishIntent();
        fallbackPage = GameBoxDownloader.getConfig().postPublishPage;
        return this;
    }

    /**
     * Makes launchHtmlDialog show this page instead of downloading; launchWithCallback ignores it.
     */
    public GameBoxLauncher setHtmlUrl(String url) {
        htmlUrl = url;
        return this;
    }

    /**
     * Sets the strategy title and fallback, then targets the strategy tab of the configured game.
     */
    public GameBoxLauncher openStrategy() {
        title = ResUtils.getString(ResUtils.stringId("m4399_ope_game_box_strategy"));
        fallbackPage = GameBoxDownloader.getConfig().strategyPage;
        intent = createTabIntent(TAB_STRATEGY);
        return this;
    }

    /**
     * Replaces the intent only; the fallback stays as it was.
     */
    public GameBoxLauncher openVip() {
        intent = createVipIntent();
        return this;
    }

    /**
     * Targets the home tab of the configured game, with the home page as fallback.
     */
    public GameBoxLauncher openHome() {
        fallbackPage = GameBoxDownloader.getConfig().homePage;
        intent = createTabIntent(TAB_HOME);
        return this;
    }

    /**
     * Targets the gift tab of the configured game, with the gift page as fallback.
     */
    public GameBoxLauncher openGiftTab() {
        fallbackPage = GameBoxDownloader.getConfig().giftPage;
        intent = createTabIntent(TAB_GIFT);
        return this;
    }
}
