/*
 * Coordinates a login or account switch from its start to the final callback, shared as one
 * instance. The entry methods (login, switchAccount, switchAccountDirect, loginWithModel) first
 * store the activity, action code, title and callbacks in fields, then pick a path: launching the
 * game center, quick login through QuickLoginFlow, or a web login page. Results come back through
 * handleOauthResult or an agreement check and reach finishLogin, which saves the user, runs the
 * tracker's check and may continue to bindPhoneThenFinish. notifyLoginResult delivers the outcome
 * once to the stored callback, clears it and notifies observers with the user. A new entry call
 * replaces the state of any login still in progress.
 */
package cn.m4399.operate.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.GameProtocolManager;
import cn.m4399.operate.LoginData;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.User;
import cn.m4399.operate.account.AgreementProtocol.AgreementInfo;
import cn.m4399.operate.account.notice.NoticeLauncher;
import cn.m4399.operate.component.Banner;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.NetworkRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;

class LoginManager extends Observable {
    private static final String LABEL_INDEX_URL =
            "https://m.api.example/openapiv2/label-index.html";

    private static final String USE_QUICK_LOGIN_KEY = "Login.KEY_USE_QUICK_LOGIN";
    private static final LoginManager INSTANCE = new LoginManager();

    /**
     * Set only by switchAccount; finishLogin signals it when the tracker check allows, and
     * switchAccountDirect clears it.
     */
    private ResultCallback<Void> switchCallback;
    /**
     * Single use: notifyLoginResult nulls it before calling it, so each login answers at most
     * once.
     */
    private ResultCallback<UserModel> loginCallback;
    /**
     * Weak so the process-wide manager does not keep a finished activity alive; readers must check
     * it is still alive.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Set by finishLogin and delivered later by bindPhoneThenFinish once the user confirms.
     */
    private AlResult<UserModel> loginResult;
    /**
     * Reset by each entry call and set by notifyLoginResult, after which bindPhoneThenFinish does
     * nothing.
     */
    private boolean loginHandled;
    /**
     * String resource id for the web page title, chosen by login or by the switch methods.
     */
    private int titleRes;
    /**
     * Caller's action code; bindPhoneThenFinish uses it to decide whether to run the
     * switch-finished steps.
     */
    private int actionCode;

    /**
     * A dialog whose activity is gone cannot be dismissed, so a dead activity is skipped and any
     * error from dismiss is only printed.
     */
    void dismissDialog(Activity activity, Dialog dialog) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }

        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The loader and requester travel inside LoginStepCallback, so the quick path can later
     * dismiss the dialog or fall back to web login.
     */
    private void startVerification(Activity activity, Dialog loader, LoginWebRequester webRequester,
            OauthModel auth) {
        loginHandled = false;
        QuickLoginFlow loginFlow = new QuickLoginFlow();
        loginFlow.checkThirdLoginSwitch(new LoginStepCallback(this, loginFlow, activity, loader,
                auth, webRequester));
    }

    /* package */final void loginViaWeb(Activity activity, Dialog loader, String mainUrl,
            String backupUrl, LoginWebRequester webRequester) {
        // validateAccountUrl picks a usable page from the main and backup URLs. On success, the
        // URL it returns opens the web login; on failure, the error goes straight to the login
        // callback. The loader is dismissed in both cases.
        webRequester.validateAccountUrl(mainUrl, backupUrl, new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                if (result.success()) {
                    openLoginWeb(activity, result.data());
                } else {
                    notifyLoginResult(new AlResult<UserModel>(result));
                }
                dismissDialog(activity, loader);
            }
        });
    }

    /**
     * Hosts GameBoxFragment in a translucent OperateActivity, passing the game-center action under
     * GameBoxOauth.ACTION_OAUTH_KEY.
     */
    private void startGameBox(Activity activity, String action) {
        AbsActivity.with(activity, OperateActivity.class)
                .fragment(GameBoxFragment.class)
                .extra(GameBoxOauth.ACTION_OAUTH_KEY, action)
                .theme(ResUtils.style("m4399.Operate.Theme.Activity.Translucent"))
                .start();
    }

    private void finishLogin(OauthModel auth) {
        UserModel user = auth.userModel;
        // loginResult is stored before the check so bindPhoneThenFinish can deliver it later.
        loginResult = new AlResult<UserModel>(AlResult.OK, user);
        saveUser(user);

        // Pending agreement and protocol requests are retried now that a user exists.
        AgreementProtocol.retryPendingAgree();
        GameProtocolManager.retryFetch();

        ActivityTracker.getInstance().getAntiManager().setPending(false);
        // A failed check only shows its message. An authorized result calls bindPhoneThenFinish
        // when hasUserInfo is false, and in either case signals switchCallback if one is set. Any
        // other result signals it only when isReauthRequired holds.
        ActivityTracker.getInstance().getAntiManager().check(user, new ResultCallback<LoginData>() {
            @Override
            public void onResult(AlResult<LoginData> result) {
                if (AccountResults.isLoginFailed(result)) {
                    Toaster.show(result.message());
                    return;
                } else if (AccountResults.isAuthorized(result)) {
                    if (!AccountResults.hasUserInfo(result)) {
                        bindPhoneThenFinish();
                    }
                    if (switchCallback == null) {
                        return;
                    }
                } else if (switchCallback == null || !AccountResults.isReauthRequired(result)) {
                    return;
                }

                switchCallback.onResult(AlResult.OK);
            }
        });
    }

    private void saveUser(UserModel user) {
        ActivityTracker.getInstance().setUser(user);
        // The user's name moves to the front of the account history.
        AccountHistory.saveAccount(user.name);
    }

    private void notifyLoginResult(AlResult<UserModel> result) {
        // Without a callback the result is dropped with a warning, which also happens on any
        // second call for the same login.
        if (loginCallback == null) {
            Logger.warn("WARNING: Login callback is NULL!");
            return;
        }

        loginHandled = true;
        UserModel user = result.data();

        // Codes 0, 200 and 100 become 16, a listed set passes through, and anything else becomes
        // 25. For example, a success with code 200 gives 16 with ok true, code 404 gives 25, and
        // code 607 stays 607 with ok false even if the result succeeded.
        int ret = 25;
        if (result.code() == 0 || result.code() == 200
                || result.code() == 100) {
            ret = 16;
        } else if (result.code() == 22
                || result.code() == 18
                || result.code() == 20
                || result.code() == 23
                || result.code() == 26
                || result.code() == 607
                || result.code() == 608) {
            ret = result.code();
        }
        boolean ok = ret != 607 && ret != 608
                && result.success();
        // The field is cleared before the call, so a callback that starts a new login keeps its
        // own new callback.
        ResultCallback<UserModel> callback = loginCallback;
        loginCallback = null;
        callback.onResult(new AlResult<UserModel>(ret, ok, result.message(), user));
        // Without setChanged, notifyObservers does nothing.
        setChanged();
        notifyObservers(user);
    }

    /**
     * Uses the titleRes set by the latest entry call.
     */
    final void openLoginWeb(Activity activity, String url) {
        HtmlFragment.builder()
                .fragment(LoginWebFragment.class)
                .title(titleRes)
                .url(url)
                .start(activity, OperateActivity.class);
    }

    /**
     * Catches every Throwable, so a greeting that fails to inflate or show never disturbs login.
     */
    private void showGreeting(UserModel userModel) {
        try {
            final TextView greetingView =
                    (TextView) AppContext.inflate(ResUtils.layoutId("m4399_ope_banner_login_greeting"));
            // No banner is shown when the user has no greeting text.
            if (TextUtils.isEmpty(userModel.greeting)) {
                return;
            }
            greetingView.setText(userModel.greeting);

            // Runs once before the first draw, when the line count is known. It removes itself,
            // and returning false cancels that draw pass so the new gravity applies on the next
            // one.
            greetingView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @SuppressLint("RtlHardcoded")
                        @Override
                        public boolean onPreDraw() {
                            greetingView.getViewTreeObserver().removeOnPreDrawListener(this);
                            if (greetingView.getLineCount() > 1) {
                                // Align to the left if more than one line.
                                greetingView.setGravity(Gravity.LEFT);
                            }
                            return false;
                        }
                    });

            final Banner greeting = Banner.create()
                    .setContentView(greetingView)
                    .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .setWindowAnimations(android.R.style.Animation_Toast)
                    .setWidth(ResUtils.dimension(ResUtils.dimenId("m4399_ope_login_banner_width")));
            // Shown one second after posting and dismissed three seconds after showing.
            greetingView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    greeting.show(false).dismissDelayed(3 * 1000L);
                }
            }, 1 * 1000);

        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns silently if the activity has gone, in which case the callback never runs.
     */
    private void requestUserConfirm(ResultCallback<Void> callback) {
        Activity activity = activityRef.get();
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        OperateFacade.getInstance().checkAndRun(activity, callback);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////// ---- Singleton  ---- /////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////////////////
    static LoginManager getInstance() {
        return INSTANCE;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////// ---- API  ---- /////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////////////////
    void disableQuickLogin() {
        // A stored false makes isQuickLoginPreferred return false unless the saved login type is
        // "phone" or "quick".
        Preferences.putBoolean2(USE_QUICK_LOGIN_KEY, false);
    }

    /**
     * Requests the login page with its flag true. A failure goes straight to the callback, and a
     * response with a valid user is finished through handleOauthResult. Otherwise a forced game
     * box is downloaded when absent or launched when present. Without forcing, the game box is
     * launched only when it is present and preferred; in every other case quick or web login runs.
     */
    void login(final Activity activity, int action, ResultCallback<UserModel> callback) {
        loginHandled = false;
        this.activityRef = new WeakReference<Activity>(activity);
        actionCode = action;
        titleRes = ResUtils.stringId("m4399_ope_account_login");
        loginCallback = callback;

        final Dialog progressDialog = ProgressDialog.create(activity, ResUtils.stringId("m4399_ope_loading"));

        final LoginWebRequester requester = new LoginWebRequester();
        requester.requestLoginPage(true, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                if (!result.success()) {
                    notifyLoginResult(new AlResult<UserModel>(result));
                } else {
                    final OauthModel auth = result.data();
                    if (!auth.userValid()) {
                        if (ActivityTracker.getInstance().config().gameBox.forced) {
                            if (!ActivityUtils.isGameBoxAvailable()) {
                                new GameBoxDownloader().download(activity,
                                        GameBoxDownloader.getConfig().loginEntry, false);
                            } else {
                                startGameBox(activity, "com.m4399.gamecenter.action.OAUTH");
                            }
                        } else {
                            if (!ActivityUtils.isGameBoxAvailable()
                                    || !ActivityTracker.getInstance().config().gameBox.preferred) {
                                // Quick or web login when the game box is unavailable or not preferred.
                                if (isQuickLoginPreferred()) {
                                    // Returns without dismissing because the loader is handed on
                                    // and closed later by the quick or web path.
                                    startVerification(activity, progressDialog, requester, auth);
                                    return;
                                } else {
                                    loginViaWeb(activity, progressDialog, auth.webMainUrl,
                                            auth.webBackupUrl, requester);
                                    return;
                                }
                            } else {
                                startGameBox(activity, "com.m4399.gamecenter.action.OAUTH");
                            }
                        }
                        // The game-box and download paths need no loader, so it is closed here.
                        dismissDialog(activity, progressDialog);
                        return;
                    } else {
                        // Rewraps the successful result with code 20 for handleOauthResult.
                        handleOauthResult(new AlResult<OauthModel>(20,
                                result.success(), result.message(), result.data()));
                    }
                }
                dismissDialog(activity, progressDialog);
            }
        });
    }

    /**
     * Makes the same choice as login, but the game box gets the switch-user action. Without the
     * game box, the login page is requested with false and quick or web login always follows.
     * switchCallback is stored for finishLogin.
     */
    void switchAccount(final Activity activity, int action, ResultCallback<UserModel> callback,
            ResultCallback<Void> switchCallback) {
        loginHandled = false;
        activityRef = new WeakReference<Activity>(activity);
        actionCode = action;
        titleRes = ResUtils.stringId("m4399_ope_account_switch");
        loginCallback = callback;
        this.switchCallback = switchCallback;

        if (ActivityTracker.getInstance().config().gameBox.forced) {
            if (!ActivityUtils.isGameBoxAvailable()) {
                new GameBoxDownloader().download(activity, GameBoxDownloader.getConfig().switchEntry, false);
            } else {
                startGameBox(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            }
        } else {
            if (ActivityUtils.isGameBoxAvailable() && ActivityTracker.getInstance().config().gameBox.preferred) {
                startGameBox(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                final Dialog loader = ProgressDialog.create(activity, ResUtils.stringId("m4399_ope_loading"));
                final LoginWebRequester requester = new LoginWebRequester();
                requester.requestLoginPage(false, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (result.success()) {
                            OauthModel auth = result.data();
                            if (isQuickLoginPreferred()) {
                                startVerification(activity, loader, requester, auth);
                            } else {
                                loginViaWeb(activity, loader, auth.webMainUrl, auth.webBackupUrl,
                                        requester);
                            }
                        } else {
                            // Only the failure branch dismisses here; on success the loader is
                            // handed to the quick or web path.
                            notifyLoginResult(new AlResult<UserModel>(result));
                            dismissDialog(activity, loader);
                        }
                    }
                });
            }
        }
    }

    /**
     * An invalid model is answered at once with BAD and is not stored as loginCallback. Otherwise
     * it fetches oauth info for the model, then requires the agreement check before finishLogin.
     */
    void loginWithModel(final Activity activity, UserModel model, int action,
            ResultCallback<UserModel> callback) {
        loginHandled = false;
        activityRef = new WeakReference<Activity>(activity);
        if (!model.isValid()) {
            callback.onResult(new AlResult<UserModel>(AlResult.BAD, model));
            return;
        }

        actionCode = action;
        loginCallback = callback;

        new LoginWebRequester().requestOauthInfo(model, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                final OauthModel oauth = result.data();
                // Missing or invalid oauth data logs out the current user, passing true, and
                // reports failure with an empty UserModel.
                if (oauth == null || !oauth.userModel.isValid()) {
                    LogoutHelper.logoutUser(ActivityTracker.getInstance().getUser(), true);
                    notifyLoginResult(new AlResult<UserModel>(result, new UserModel()));
                    return;
                }

                AgreementProtocol.checkAgreement(activity, new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        if (result.success()) {
                            finishLogin(oauth);
                        } else {
                            // Code 5 from the agreement check exits the app. Any other refusal
                            // resets the SDK user, logs out the oauth user and hands over to
                            // RefusalHandler.
                            if (result.code() == 5) {
                                AppUtils.exitApp(ActivityTracker.getInstance().context());
                            } else {
                                SdkInitializer.onUserChanged(false, new User());
                                LogoutHelper.logoutUser(oauth.userModel, true);
                                RefusalHandler.handle(ActivityTracker.getInstance().context());
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts the device id, the current user's state and the fixed key "sdk_login_window" to
     * LABEL_INDEX_URL, parsing the reply as AgreementInfo.
     */
    void queryLabelIndex(ResultCallback<AgreementInfo> callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device", ActivityTracker.getInstance().deviceId());
        params.put("state", ActivityTracker.getInstance().getUser().state);
        params.put("key", "sdk_login_window");
        NetworkRequest.post()
                .url(LABEL_INDEX_URL)
                .addBodyParams(params)
                .execute(AgreementInfo.class, callback);
    }

    /**
     * Final stage after finishLogin: binding a phone, then user confirmation, then the delayed
     * delivery of loginResult. Does nothing once notifyLoginResult has run.
     */
    void bindPhoneThenFinish() {
        if (loginHandled) {
            return;
        }

        LoginBindPhone.start(activityRef.get(), new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> r) {
                // Continues only for a success whose code is 0.
                if (!r.success() || r.code() != 0) {
                    return;
                }

                requestUserConfirm(new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        if (result.success()) {

                            // The tracker's user was set by saveUser in finishLogin.
                            UserModel u = ActivityTracker.getInstance().getUser();
                            SdkInitializer.onUserChanged(u.isValid(), u.toUser());
                            // For action codes 21 to 25, the user is logged out with false and the
                            // global listener hears of the finished switch, with its flag true
                            // only for 22.
                            if (actionCode == 24
                                    || actionCode == 22
                                    || actionCode == 21
                                    || actionCode == 23
                                    || actionCode == 25) {
                                LogoutHelper.logoutUser(u, false);

                                OperateCenter.getInstance()
                                        .getOnInitGlobalListener()
                                        .onSwitchUserAccountFinished(
                                                actionCode == 22,
                                                u.toUser());
                            }

                            ActivityTracker.getInstance().fabController().refreshBall();
                            // loginResult, stored by finishLogin, reaches the callback here; the
                            // greeting and notice follow.
                            notifyLoginResult(loginResult);

                            showGreeting(u);

                            NoticeLauncher.getInstance().showNotice();
                        }
                    }
                });
            }
        });
    }

    /**
     * Same as switchAccount except that switchCallback is cleared, so finishLogin never signals
     * one.
     */
    void switchAccountDirect(final Activity activity, int action, ResultCallback<UserModel> callback) {
        loginHandled = false;
        switchCallback = null;
        activityRef = new WeakReference<Activity>(activity);
        actionCode = action;
        titleRes = ResUtils.stringId("m4399_ope_account_switch");
        loginCallback = callback;

        if (ActivityTracker.getInstance().config().gameBox.forced) {
            if (!ActivityUtils.isGameBoxAvailable()) {
                new GameBoxDownloader().download(activity, GameBoxDownloader.getConfig().switchEntry, false);
            } else {
                startGameBox(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            }
        } else {
            if (ActivityUtils.isGameBoxAvailable() && ActivityTracker.getInstance().config().gameBox.preferred) {
                startGameBox(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                final Dialog loader = ProgressDialog.create(activity, ResUtils.stringId("m4399_ope_loading"));
                final LoginWebRequester requester = new LoginWebRequester();
                requester.requestLoginPage(false, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (result.success()) {
                            OauthModel auth = result.data();
                            if (isQuickLoginPreferred()) {
                                startVerification(activity, loader, requester, auth);
                            } else {
                                loginViaWeb(activity, loader, auth.webMainUrl, auth.webBackupUrl,
                                        requester);
                            }
                        } else {
                            notifyLoginResult(new AlResult<UserModel>(result));
                            dismissDialog(activity, loader);
                        }
                    }
                });
            }
        }
    }

    /**
     * No data reports failure with an empty user. A valid user finishes login without notifying
     * yet. An invalid user logs out the current user, passing false, and reports failure.
     * GameBoxOauth and OnekeyLoginCallback deliver their outcomes here.
     */
    void handleOauthResult(AlResult<OauthModel> result) {
        AlResult<UserModel> log;
        OauthModel resultData = result.data();
        if (resultData == null) {
            log = new AlResult<UserModel>(result, new UserModel());
        } else if (resultData.userModel.isValid()) {
            finishLogin(resultData);
            return;
        } else {
            LogoutHelper.logoutUser(ActivityTracker.getInstance().getUser(), false);
            log = new AlResult<UserModel>(result, new UserModel());
        }
        notifyLoginResult(log);
    }

    /**
     * A saved login type of "phone" or "quick" wins; otherwise the stored flag decides, true by
     * default. For example, type "4399" with disableQuickLogin never called gives true.
     */
    boolean isQuickLoginPreferred() {
        String activeType = Preferences.getString("key_login_type", "4399");
        if ("phone".equals(activeType) || "quick".equals(activeType)) {
            return true;
        }
        return Preferences.getBoolean(USE_QUICK_LOGIN_KEY, true);
    }
}
