/*
 * Drives the floating ball for the current activity and user: it reacts to login, logout and
 * account switches pushed by the observed source, builds and shows the ball, and runs server
 * checks that decide which prompt bubbles and badge appear on it. Three flags record which
 * overlays (full-screen view, user center dialog, hide dialog) cover the ball. onShow sets a flag
 * and hides the ball, and show clears it and restores the ball only once no flag remains. After
 * the ball is shown, the red-dot and coupon checks start together, then the coupon callback starts
 * the message check, which starts the notice check. Tapping the ball opens the user center dialog,
 * and cancelling that dialog brings the ball back.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.Analytics;
import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.extension.index.WindowLayoutHelper;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.MessageProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.network.NetworkResponse;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * 悬浮球控制器。
 */
public class FabController implements Tips.ActionListener, Observer {

    /**
     * Ball for the current host activity. It is null until createBall, attach or init run, and
     * again after release, so every async callback rechecks it before use.
     */
    private FloatBall ball;
    /**
     * Cached user center dialog, reused across taps unless orientation changed or it reports
     * itself not reusable; released and cleared on logout.
     */
    private UserCenterDialog userCenterDialog;
    /**
     * Each of these three flags is true while its overlay covers the ball; restoreBall is only
     * reached once all three are false.
     */
    private boolean fvShowing;
    private boolean userCenterShowing;
    private boolean assistHideShowing;
    /**
     * Limits the delayed-coupon bubble to one showing per login; reset when a new login is seen in
     * update.
     */
    private boolean couponClaimed = false;
    /**
     * Limits the new-message bubble to one showing per login; reset on login.
     */
    private boolean msgPrompted = false;
    /**
     * Set when a touch on the visible ball reopens the user center, cleared by a real tap; while
     * true, updateBall does nothing.
     */
    private boolean suppressed = false;
    /**
     * Lets update tell a fresh login (null) from an account switch (different value); cleared by
     * release.
     */
    private String uid;
    /**
     * Wall-clock millis of the last user center cancel; 0 until the first cancel.
     */
    private long closeTime;

    /**
     * ANTI is only handled by show, where it re-enables touch without touching the overlay flags.
     */
    public enum ShowSource {
        ANTI, FV, USER_CENTER, ASSIST_HIDE_DIALOG
    }

    /**
     * From here on, update receives whatever the observable publishes and acts on UserModel
     * values.
     */
    public FabController(Observable observable) {
        observable.addObserver(this);
    }

    /**
     * Opens the complaint list page in an HTML dialog when the query succeeds, and saves the
     * message id that checkMessage later tests with hasClickedNewMsg. A failed query only shows a
     * network toast.
     */
    private void showComplaints(final String id) {
        new MessageProvider().query("complaintList", new ResultCallback<JsonResponse>() {

            @Override
            public void onResult(AlResult<JsonResponse> result) {
                if (result.success()) {
                    new UserCenterHtmlDialog(FabController.this.host().getActivity(),
                            ResUtils.getString(ResUtils.stringId("m4399_ope_uc_information_center")),
                            result.data().getJson().optString("url")).show();
                    new FloatBallPrefs().markBallClicked();
                    new FloatBallPrefs().saveClickNewMsg(id);
                    // setDraggable toggles the ball's badge, so this clears it once the message
                    // list is opened.
                    ball.setDraggable(false);
                } else {
                    Toaster.show(ResUtils.stringId("m4399_ope_coupon_network_abnormal"));
                }
            }
        });
    }

    /**
     * The close prompt bubble appears only when checkFirstCreate reports a first creation.
     */
    private void promptClose() {
        if (new FloatBallPrefs().checkFirstCreate()) {
            ball.show(new Tips.PromptBuilder().
                    setTitle(ResUtils.getString(ResUtils.stringId("m4399_ope_fab_close_prompt")))
                    .setContent(ResUtils.getString(ResUtils.stringId("m4399_ope_fab_close_prompt_content"))).build());
        }
    }

    private OperateConfig getConfig() {
        return OperateCenter.getInstance().getConfig();
    }

    private void setupBall() {
        createBall();
        showBall();
    }

    /**
     * Returns without touching the current ball when the fab feature is off. Otherwise the old
     * ball is destroyed first so its views and lifecycle watcher are removed before the
     * replacement is built.
     */
    private void createBall() {
        if (!host().getFeatures().fab.enabled) {
            return;
        }
        if (ball != null) {
            ball.destroy();
        }
        ball = new FloatBall(Tips.newBuilder(host().getActivity())
                .setPosition(OperateCenter.getInstance().getConfig().getPopWinPosition().ordinal())
                .setLogoStyle(OperateCenter.getInstance().getConfig().getPopLogoStyle()));
    }

    /**
     * Creates the window, wires taps, the close prompt and the server checks. Any exception is
     * reported under the popwindow tag and not rethrown.
     */
    private void showBall() {
        try {
            // With a full-screen view up, the window is not created here; the later show(FV)
            // reaches restoreBall, which creates it.
            if (!fvShowing) {
                ball.create();
            }
            ball.setActionListener(this);
            promptClose();
            checkRewards();
        } catch (Exception e) {
            new ErrorReport().tag("operate.popwindow.create").exception(e).report();
            e.printStackTrace();
        }
    }

    /**
     * Shows the coupon bubble only when the response JSON has code 200 and no coupon bubble was
     * shown this login; dismissing it opens the coupon page in a new user center dialog.
     */
    private void checkCoupon() {
        host().getDelayCoupon()
                .fetch(new ResultCallback<NetworkResponse>() {

                    @Override
                    public void onResult(AlResult<NetworkResponse> result) {
                        if (result.data() != null && result.data().getJson() != null
                                && result.data().getJson().optInt("code", 0) == 200) {
                            // The flag is set before the ball check, so a response arriving while
                            // the ball is gone still uses up the one prompt.
                            if (!couponClaimed) {
                                couponClaimed = true;
                                int delayed = FabController.this.host().getDelayCoupon().getDelaySeconds();
                                // Returning here also skips the checkMessage call below.
                                if (ball == null) {
                                    return;
                                }
                                // Minutes round down but never below 1: 30 s gives 1, 150 s gives
                                // 2. A delay of exactly 0 uses the receive text instead of the
                                // minutes text.
                                int min = delayed / 60;
                                if (min == 0) {
                                    min = 1;
                                }
                                String s = delayed == 0
                                        ? ResUtils.getString(ResUtils.stringId("m4399_ope_fab_delay_coupon_receive"))
                                        : ResUtils.format(ResUtils.stringId("m4399_ope_fab_delay_prompt"),
                                        new Object[]{min});
                                ball.showWithDismiss(new Tips.PromptBuilder().setContent(s)
                                        .setCloseable(true).build(), new Tips.DismissListener() {

                                    @Override
                                    public void onDismiss() {
                                        new UserCenterDialog(FabController.this.host().getActivity(),
                                                FabController.this.host().getFeatures().coupon.url, "",
                                                false, WindowLayoutHelper.checkOrientationChanged()).
                                                show();
                                    }
                                });
                            }
                        }
                        // Runs after failed or non-200 responses too, so the message and notice
                        // checks follow every coupon fetch.
                        checkMessage();
                    }
                });
    }

    /**
     * The red-dot and coupon requests run independently; only a successful red-dot result shows
     * the badge.
     */
    private void checkRewards() {
        new RedDotChecker().checkRedDot(new ResultCallback<Void>() {

            @Override
            public void onResult(AlResult<Void> result) {
                if (ball == null) {
                    return;
                }
                if (result.success()) {
                    ball.setDraggable(true);
                }
            }
        });
        checkCoupon();
    }

    /**
     * checkAndMarkPrompt both answers and records whether this notice's time value was already
     * prompted, so the notice is marked even if the ball is gone. The bubble is closeable only
     * when the notice carries a URL, and dismissing it opens that URL with a VIEW intent.
     */
    private void checkNotice() {
        new RecommendChecker()
                .fetchRecommend(new ResultCallback<JsonResponse>() {

                    @Override
                    public void onResult(AlResult<JsonResponse> result) {
                        if (!result.success()) {
                            return;
                        }
                        final JsonResponse response = result.data();
                        final boolean noNeedToShow = new FloatBallPrefs()
                                .checkAndMarkPrompt(response.getJson().optString("time"));
                        if (ball == null) {
                            return;
                        }
                        if (!noNeedToShow) {
                            ball.showWithDismiss(new Tips.PromptBuilder()
                                    .setTitle(response.getJson().optString("title"))
                                    .setContent(response.getJson().optString("content"))
                                    .setCloseable(!TextUtils.isEmpty(response.getJson()
                                            .optString("url")))
                                    .setDismissible(true).build(), new Tips.DismissListener() {

                                @Override
                                public void onDismiss() {
                                    Analytics.track(4);
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(response.getJson().optString("url")));
                                    Activity c = FabController.this.host().getActivity();
                                    // The host activity may be gone by the time the bubble is
                                    // dismissed.
                                    if (c != null) {
                                        c.startActivity(intent);
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Starts checkNotice first on every response, failed ones included. A successful result with a
     * message id not yet clicked gets one bubble and the badge per login, and dismissing the
     * bubble opens the complaint list. Otherwise the badge is shown only when isFirstClick holds.
     */
    private void checkMessage() {
        new MessageProvider().fetchLatest(new ResultCallback<JsonResponse>() {

            @Override
            public void onResult(AlResult<JsonResponse> result) {
                checkNotice();
                if (ball == null) {
                    return;
                }
                if (result.success()) {
                    final String id = result.data().getJson().optString("id");
                    if (!msgPrompted && !new FloatBallPrefs().hasClickedNewMsg(id)) {
                        ball.showWithDismiss(new Tips.PromptBuilder()
                                .setContent(ResUtils.getString(ResUtils.stringId("m4399_ope_fab_msg_prompt")))
                                .setCloseable(true).setDismissible(true).build(),
                                new Tips.DismissListener() {

                                    @Override
                                    public void onDismiss() {
                                        Analytics.track(3);
                                        showComplaints(id);
                                    }
                                });
                        ball.setDraggable(true);
                        // Set after showing so repeated calls through updateBall don't stack the
                        // same bubble.
                        msgPrompted = true;
                    } else {
                        if (new FloatBallPrefs().isFirstClick()) {
                            ball.setDraggable(true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Both steps are 100 ms delays on a Handler bound to the calling thread's Looper, so this must
     * run on a thread that has one. The dialog is built with its preload flag set and is left in
     * userCenterDialog, where openUserCenter can reuse it.
     */
    private void showDelayedDialog() {
        // Show the user center dialog invisibly once, then dismiss it and show the ball.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                userCenterDialog = new UserCenterDialog(host().getActivity(), host().getFeatures().fab.url, "", true,
                        WindowLayoutHelper.checkOrientationChanged());
                try {
                    userCenterDialog.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                    userCenterDialog.show();
                } catch (Throwable e) {
                }

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (ActivityUtils.isAlive(host().getActivity())) {
                            if (userCenterDialog != null) {
                                try {
                                    userCenterDialog.dismiss();
                                    userCenterDialog.getWindow().getDecorView()
                                            .setVisibility(View.VISIBLE);
                                    showBall();
                                } catch (Throwable e) {
                                }
                            }
                        }
                    }
                }, 100);
            }
        }, 100);
    }

    /**
     * Activity, feature and coupon lookups all go through this tracker, so they follow whichever
     * activity it currently reports.
     */
    private ActivityTracker host() {
        return ActivityTracker.getInstance();
    }

    /**
     * Does nothing if the ball is already visible or the feature is off. setVisible(false, false)
     * closes the covered-time span that openUserCenter opened with markPaused.
     */
    private void restoreBall() {
        if (isBallVisible() || !host().getFeatures().fab.enabled) {
            return;
        }
        if (ball != null) {
            ball.create();
            ball.showMenu();
            ball.setVisible(false, false);
        }
    }

    /**
     * A real tap clears suppressed so updateBall works again before the user center opens.
     */
    @Override
    public void onClick() {
        suppressed = false;
        new FloatBallPrefs().markBallClicked();
        openUserCenter();
    }

    /**
     * A changed orientation forces a new dialog; a showing dialog is dismissed and shown again.
     * Its cancel listener stamps closeTime and calls show(USER_CENTER), which restores the ball.
     * The ball is hidden and marked paused so FloatBall can time how long it stays covered.
     */
    public void openUserCenter() {
        Analytics.track(5);
        Activity w = host().getActivity();
        boolean isOrientationChanged = WindowLayoutHelper.checkOrientationChanged();
        if (isOrientationChanged) {
            userCenterDialog = null;
        }
        if (userCenterDialog == null || !userCenterDialog.isReusable()) {
            userCenterDialog = new UserCenterDialog(w, host().getFeatures().fab.url, "", false,
                    isOrientationChanged);
        }
        if (userCenterDialog.isShowing()) {
            userCenterDialog.dismiss();
        }
        userCenterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                closeTime = System.currentTimeMillis();
                show(ShowSource.USER_CENTER);
            }
        });
        userCenterDialog.setPreloading(false);
        userCenterDialog.show();
        if (ball != null) {
            ball.setDraggable(false);
            onShow(ShowSource.USER_CENTER);
            ball.markPaused();
        }
        // closeTime stays 0 until the first cancel, so the first open records nothing; reopening
        // 5000 ms after a close records duration "5000".
        if (closeTime > 800L) {
            JSONObject dxVideoCntDetail = new JSONObject();
            try {
                long time = System.currentTimeMillis() - closeTime;
                dxVideoCntDetail.put("duration", String.valueOf(time));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Analytics.record(97, dxVideoCntDetail.toString());
        }
    }

    /**
     * Moves the ball to a new activity. While the user is dragging it over the hide target the
     * current ball is kept as is; otherwise it is destroyed and a fresh one is built and created.
     * This path does not check the fab feature flag and starts none of the server checks.
     */
    public void attach(Activity activity) {
        if (ball != null) {
            if (ball.isDragging()) {
                Log.w(ActivityTracker.TAG,"user drag close ball, this time can't show");
                return;
            }
            ball.destroy();
        }
        ball = new FloatBall(Tips.newBuilder(activity)
                .setPosition(getConfig().getPopWinPosition().ordinal())
                .setLogoStyle(getConfig().getPopLogoStyle()));
        ball.create();
        ball.setActionListener(this);
    }

    /**
     * Lets a press on the ball's area reopen the user center; see FloatBall.onTouchEvent2.
     */
    public void dispatchTouch(MotionEvent motionEvent) {
        if (ball != null) {
            ball.onTouchEvent2(motionEvent);
        }
    }

    /**
     * Flags are set even when the ball is null, so a later init still knows the ball is covered.
     * FV and USER_CENTER hide without saving position. ASSIST_HIDE_DIALOG saves it and shows the
     * hint window, then records an analytics event.
     */
    public void onShow(ShowSource source) {
        switch (source) {
            case FV:
                fvShowing = true;
                if (ball == null) {
                    return;
                }
                ball.hideFloat(false);
                break;
            case USER_CENTER:
                userCenterShowing = true;
                if (ball == null) {
                    return;
                }
                ball.hideFloat(false);
                break;

            case ASSIST_HIDE_DIALOG:
                assistHideShowing = true;
                if (ball != null) {
                    ball.hideFloat(true);//save the position when click hide
                }
                Analytics.track(2);
                break;

            default:
                break;
        }
    }

    /**
     * restore true only clears the bubble menu; false reruns the message check, and through it the
     * notice check.
     */
    public void updateBall(boolean restore) {
        if (ball != null && !suppressed) {
            if (restore) {
                ball.resume();
            } else {
                checkMessage();
            }
        }
    }

    /**
     * Clears the source's flag and restores the ball only when no other overlay remains. For
     * example, FV closing while the user center is open returns here, and the dialog's later
     * cancel does the restore. ASSIST_HIDE_DIALOG uses showFloat instead of restoreBall.
     */
    public void show(ShowSource source) {
        switch (source) {
            case FV:
                fvShowing = false;
                if (userCenterShowing || assistHideShowing) {
                    return;
                }
                break;

            case USER_CENTER:
                userCenterShowing = false;
                if (fvShowing || assistHideShowing) {
                    return;
                }
                break;

            case ASSIST_HIDE_DIALOG:
                assistHideShowing = false;
                if (fvShowing || userCenterShowing) {
                    return;
                }

                if (ball != null) {
                    ball.showFloat();
                    return;
                }
                return;

            case ANTI:
                ActivityManager am = (ActivityManager) host().getActivity()
                        .getSystemService(Context.ACTIVITY_SERVICE);
                // Since Android 5.0 this lists only the caller's own tasks; entry 0 is the front
                // one.
                ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
                String topActivityName = info.topActivity.getClassName();
                if (!topActivityName.equals(host().getActivity().getClass().getName())) {
                    // Hold on if other activity is foreground.
                    return;
                }
                if (ball != null) {
                    ball.setTouchable(true);
                }
                break;
            default:
                return;
        }
        restoreBall();
    }

    /**
     * While an overlay is up, builds a detached ball without creating its window. The later show
     * then attaches it through restoreBall.
     */
    public void init() {
        // Only this branch runs the server checks; the detached branch runs none.
        if (!fvShowing && !userCenterShowing && !assistHideShowing) {
            setupBall();
        } else {
            ball = new FloatBall(Tips.newBuilder(host().getActivity())
                    .setPosition(OperateCenter.getInstance().getConfig().getPopWinPosition()
                            .ordinal())
                    .setLogoStyle(OperateCenter.getInstance().getConfig().getPopLogoStyle()));
            ball.setActionListener(this);
        }
    }

    /**
     * Clearing uid makes the next non-empty UserModel count as a fresh login rather than a switch.
     */
    public void release() {
        if (ball == null) {
            return;
        }
        ball.destroy();
        ball.setActionListener((Tips.ActionListener) null);
        ball = null;
        uid = null;
    }

    /**
     * True only when the ball's view is attached and VISIBLE.
     */
    public boolean isBallVisible() {
        if (ball != null) {
            return ball.isShowing();
        }
        return false;
    }

    /**
     * Marks suppressed so updateBall stays idle until a real tap arrives.
     */
    public void reopenCenterIfShowing() {
        if (!isBallVisible()) {
            return;
        }
        suppressed = true;
        openUserCenter();
    }

    /**
     * markStopped sets pendingResume, so the next setVisible(false, true) adds to the covered-time
     * total instead of recording it.
     */
    public void pauseBall() {
        if (ball != null) {
            ball.markStopped();
        }
    }

    /**
     * Touch stays off until the next forwarded touch, which onTouchEvent2 turns back on.
     */
    public void refreshBall() {
        if (ball != null) {
            ball.setTouchable(false);
        }
    }

    /**
     * An empty uid means logout: the dialog and ball are released and all overlay flags reset. A
     * first uid creates the ball and runs the hidden dialog warm-up. A different uid only reloads
     * the dialog and keeps the ball. Data that isn't a UserModel is ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof UserModel) {
            UserModel user = (UserModel) data;
            if (TextUtils.isEmpty(user.uid)) {
                // User logged out.
                if (userCenterDialog != null) {
                    userCenterDialog.release();
                    userCenterDialog = null;
                }
                release();
                fvShowing = false;
                userCenterShowing = false;
                assistHideShowing = false;
            } else {
                if (this.uid == null) {
                    // User logged in.
                    uid = user.uid;
                    createBall();
                    showDelayedDialog();
                    couponClaimed = false;
                    msgPrompted = false;
                } else if (!TextUtils.equals(user.uid, this.uid)) {
                    // User has switched.
                    uid = user.uid;

                    if (userCenterDialog != null) {
                        // Reload the user center for the logged-in account.
                        userCenterDialog.reload(false);
                    }
                }
            }

            // After any user change, touch on the ball stays off until dispatchTouch forwards a
            // new event.
            if (ball != null) {
                ball.setTouchable(false);
            }
        }
    }
}
