package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.extension.ics.ExtensionLauncher;
import cn.m4399.operate.main.authenticate.AuthLauncher;
import cn.m4399.operate.main.bindphone.BindPhoneManager;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.share.ShareManager;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.upgrade.UpgradeFlow;
import cn.m4399.operate.upgrade.UpgradeModel;

import java.util.Map;

/**
 * The external API of the SDK: initialize, login, quit, recharge and other services.
 */
public class OperateApi {

    /**
     * Handle the result from the extension's response.
     *
     * @param action The string of the action to extension.
     * @param data   Raw data from the activity result.
     * @return A number status code of the action result.
     */
    public static int handleIntentResult(String action, Intent data) {
        return ActionRouter.onResult(action, data);
    }

    /**
     * Gets the currently logged in user.
     *
     * @return The object of {@link User}.
     */
    public static User getCurrentUser() {
        // Before init an empty User is returned, never null.
        if (!isInited()) {
            return new User();
        }

        return AccountLauncher.currentUser();
    }

    /**
     * Shows the personal center.
     *
     * @param activity A valid activity.
     */
    public static void showPersonalCenter(Activity activity) {
        if (!isActivityValid(activity)
                || !isInited() || !isUserValid()) {
            return;
        }
        getProvider().personalCenter.show(activity);
    }

    /**
     * Opens forums.
     *
     * @param activity Context
     * @param gameId   The game's id.
     */
    public static void openForum(Activity activity, int gameId) {
        // Unlike most entries here, neither the activity nor init is checked before reading the
        // game config.
        if (!getProvider().config().mainEntry.hasForum) {
            Toast.makeText(activity, ResUtils.getString(ResUtils.stringId("m4399_ope_main_game_have_no_forum")),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        new GameBoxLauncher()
                .openWebView(gameId, null, getProvider().config().mainEntry.forumUrl)
                .launchHtmlDialog(activity);
    }

    /**
     * Opens a sub page.
     *
     * @param activity An activity,
     * @param tabId    The tab id.
     * @param title    The title display on the tab.
     */
    public static void openSubPage(Activity activity, int tabId, String title) {
        if (!isActivityValid(activity) || !isInited()) {
            return;
        }

        new GameBoxLauncher()
                .openActivityDetail(tabId, title)
                .launchHtmlDialog(activity);
    }

    /**
     * Starts the authentication of the current user.
     *
     * @param activity The activity context.
     * @param listener The listener for the result of the method.
     */
    public static void authenticate(Activity activity, final OpeResultListener listener) {
        if (isActivityValid(activity) && isInited()
                && isUserValid()
                && checkNotNull(listener, "authenticate OpeResultListener listener")) {
            new AuthLauncher().launch(activity, listener);
        }
    }

    /**
     * Show login window for players.
     *
     * @param activity         The activity context.
     * @param loginFinishedListener The listener for login finished.
     */
    public static void login(Activity activity,
                             final OperateCenter.OnLoginFinishedListener loginFinishedListener) {
        // Without a listener there is nobody to report to, so nothing else happens.
        if (!checkNotNull(loginFinishedListener, "OperateCenter.OnLoginFinishedListener")) {
            return;
        }

        if (!isActivityValid(activity) || !isInited()) {
            // Code 21 reports that the activity is invalid or the SDK has not been initialized.
            loginFinishedListener.onLoginFinished(false, 21, new User());
            return;
        }

        // A valid user who logged in less than 3 seconds ago is returned directly.
        if (isUserValid()
                && System.currentTimeMillis() - getProvider().getLoginTime() < 3000) {
            loginFinishedListener.onLoginFinished(true,
                    16, getCurrentUser());
            return;
        }

        // The tracker keeps this activity as the current one for the login flow.
        ActivityTracker.getInstance().setActivity(activity);

        AccountLauncher.startLogin(activity, 10, new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                // A failed login still delivers a non-null, empty User.
                User login = result.data() == null
                        ? new User() : result.data().toUser();
                loginFinishedListener.onLoginFinished(result.success(), result.code(), login);
            }
        });
    }

    /**
     * Show the quick login window.
     *
     * @param activity         The activity context.
     * @param loginFinishedListener The listener for login finished.
     */
    public static void loginQuick(Activity activity,
                                  final OperateCenter.OnLoginFinishedListener loginFinishedListener) {
        if (!checkNotNull(loginFinishedListener, "OperateCenter.OnLoginFinishedListener")) {
            return;
        }

        if (!isActivityValid(activity) || !isInited()) {
            // Same failure code 21 as login.
            loginFinishedListener.onLoginFinished(false, 21, new User());
            return;
        }

        AccountLauncher.startAlternateLogin(activity, 20, new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                User user = result.data() == null
                        ? new User() : result.data().toUser();
                loginFinishedListener.onLoginFinished(result.success(), result.code(), user);
            }
        });
    }

    /**
     * Initializes the SDK with the given config.
     *
     * @param activity An activity to initialize bridged components.
     * @param config   The config object of {@link OperateConfig} for initialization.
     * @param listener The listener for the initialization result.
     */
    public static void init(Activity activity, OperateConfig config,
                            OpeResultListener listener) {
        // Without a config nothing is stored and the listener is never called.
        if (config == null) {
            Log.e(ActivityTracker.TAG, "OperateConfig cannot be null");
            return;
        }

        // The config is stored before the protocol dialog, so later steps can read it.
        OperateCenter.getInstance().setConfig(config);
        getProvider().setActivity(activity);
        GameProtocolManager.show(activity, config, listener);
    }

    /**
     * Performs the global initialization.
     *
     * @param activity        Context.
     * @param config          Game config.
     * @param extraInitialize The global initialization listener.
     */
    public static void initGlobal(Activity activity, OperateConfig config,
                                  OperateCenter.OnInitGlobalListener extraInitialize) {
        if (!isActivityValid(activity)
                || !checkNotNull(config, "OpeConfig config")
                || !checkNotEmpty(config.getGameKey(), "String OpeConfig.mGameKey")
                || !checkNotNull(extraInitialize, "OperateCenter.OnInitGlobalListener listener")) {
            return;
        }

        OperateCenter.getInstance().setOnInitGlobalListener(extraInitialize);
        SdkInitializer.init(activity, config);
    }

    /**
     * Checks for an upgrade and reports the result through {@link UpgradeProgress}.
     *
     * @param activity The current activity.
     * @param progress Callback for query result.
     */
    public static void checkUpgrade(Activity activity, UpgradeProgress<UpgradeInfo> progress) {
        if (!isActivityValid(activity)
                || !checkNotNull(progress, "UpgradeProgress<UpgradeInfo> progress")
                || !isInited()) {
            return;
        }

        // Return the result directly when the customized upgrade is disabled.
        if (getProvider().config().upgrade.customizedDisabled) {
            // Code 199 is passed both as the status and inside the model, so callers can read it
            // from either.
            String msg = ResUtils.getString(ResUtils.stringId("m4399_ope_upd_check_error_customized_disabled"));
            progress.onFinished(199, msg,
                    new UpgradeModel().setCode(199).setMessage(msg));
            return;
        }

        UpgradeFlow.checkUpgrade(progress);
    }

    /**
     * Opens the extension.
     *
     * @param activity Host activity.
     * @param args     A map for arguments request the extension.
     */
    public static void openExtension(Activity activity, Map<String, String> args) {
        if (!isActivityValid(activity) || !isInited() || !isUserValid()) {
            return;
        }

        ExtensionLauncher.launch(activity, args);
    }

    /**
     * Starts a recharge.
     *
     * @param activity        The current activity.
     * @param params          The parameters of recharge.
     * @param cloudPayListener The invoker waiting for the payment result.
     */
    public static void recharge(Activity activity, Map<String, String> params,
                                OperateCenter.OnRechargeFinishedListener cloudPayListener) {
        // The activity is not checked here; that is left to RechargeManager.
        if (isInited()) {
            RechargeManager.getInstance().rechargeByCloud(activity, params, cloudPayListener);
        } else if (cloudPayListener != null) {
            // Code 49 reports that the SDK has not been initialized; a null listener gets no
            // report.
            cloudPayListener.onRechargeFinished(false, 49, "Cloud pay failed: SDK had not init!");
        }
    }

    /**
     * Queries the state of the phone binding of the account.
     *
     * @param listener Listener for the result.
     */
    public static void bindPhoneState(OpeResultListener listener) {
        if (!isInited()
                || !isUserValid()
                || !checkNotNull(listener, "bindPhoneState OpeResultListener listener")) {
            return;
        }

        BindPhoneManager.queryState(listener);
    }

    /**
     * Continues the upgrade with a valid upgrade result.
     *
     * @param guiInfo  The valid information of upgrade result.
     * @param progress Callback for progress of downloading the package.
     */
    public static void upgradeGame(UpgradeInfo guiInfo, UpgradeProgress<Void> progress) {
        // The activity comes from the tracker rather than the caller, so an upgrade needs a live
        // tracked activity.
        if (!isActivityValid(getProvider().getActivity())
                || !checkNotNull(guiInfo, "GameUpgradeInfo gui")
                || !checkNotNull(progress, "AlProgress<Void> progress")
                || !isInited()) {
            return;
        }

        // The cast fails at runtime if the UpgradeInfo is not an UpgradeModel, such as one
        // returned by checkUpgrade.
        UpgradeFlow.downloadUpgrade((UpgradeModel) guiInfo, progress);
    }

    /**
     * Handles an action request.
     *
     * @param jsonRequest The request of the action.
     * @param listener    The listener for action result.
     */
    public static void handleAction(String jsonRequest, OpeResultListener listener) {
        if (!isInited()) {
            return;
        }

        ActionRouter.queryEnter(jsonRequest, listener);
    }

    /**
     * Opens the page of binding a phone number to the account.
     *
     * @param activity Context.
     */
    public static void bindPhone(Activity activity, OpeResultListener listener) {
        if (!isActivityValid(activity) || !isInited() || !isUserValid()
                || !checkNotNull(listener, "bindPhone OpeResultListener listener")) {
            return;
        }

        BindPhoneManager.bind(activity, listener);
    }

    /**
     * This method is used to exit the current user.
     */
    public static void logout() {
        if (!isInited()) {
            return;
        }

        // setNeedAgree logs the current user out (LogoutHelper.logout); the global listener hears
        // onUserAccountLogout(false).
        AccountLauncher.setNeedAgree(false);
    }

    /**
     * Opens the payments page.
     *
     * @param activity Context.
     */
    public static void openPayments(final Activity activity) {
        if (!isActivityValid(activity) || !isInited()) {
            return;
        }

        // With no configured entries a toast is shown instead of the page.
        if (getProvider().config().mainEntry.entryCount <= 0) {
            Toast.makeText(activity,
                    ResUtils.getString(ResUtils.stringId("m4399_ope_main_empty_no_inited")),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        new GameBoxLauncher()
                .openGameDetail()
                .launchHtmlDialog(activity);
    }

    /**
     * Opens the service page.
     *
     * @param activity Context.
     */
    public static void openService(final Activity activity) {
        if (!isActivityValid(activity) || !isInited()) {
            return;
        }

        new GameBoxLauncher().openCoupon("").launchHtmlDialog(activity);
    }

    /**
     * Opens the feedback page.
     *
     * @param activity Context.
     */
    public static void openFeedback(Activity activity) {
        // Runs with no activity or init check.
        new GameBoxLauncher().launch(activity);
    }

    /**
     * This method is used to return the current login status.
     *
     * @return true if the user had already logged in, otherwise return false.
     */
    public static boolean isUserLogged() {
        if (!isInited()) {
            return false;
        }

        return getProvider().isLoggedIn();
    }

    /**
     * Shows the quit page.
     *
     * @param activity       The activity context.
     * @param quitGameListener The listener for quit game.
     */
    public static void quitGame(Activity activity,
                                OperateCenter.OnQuitGameListener quitGameListener) {
        if (!isActivityValid(activity) || !isInited()
                || !checkNotNull(quitGameListener, "OperateCenter.OnQuitGameListener")) {
            return;
        }

        new QuitDialogHelper().requestAndShow(activity, quitGameListener);
    }

    /**
     * Opens the community page.
     *
     * @param activity Context.
     */
    public static void openCommunity(final Activity activity) {
        if (!isActivityValid(activity)
                || !isInited()) {
            return;
        }

        if (!getProvider().config().mainEntry.hasForum) {
            Toast.makeText(activity,
                    ResUtils.getString(ResUtils.stringId("m4399_ope_main_game_have_no_forum")),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        new GameBoxLauncher()
                .openForums()
                .launchHtmlDialog(activity);
    }

    /**
     * Opens the gift center page.
     *
     * @param activity Context.
     */
    public static void openGiftCenter(Activity activity) {
        if (!isActivityValid(activity)
                || !isInited()) {
            return;
        }

        new GameBoxLauncher()
                .openOwnGameDetails()
                .launchHtmlDialog(activity);
    }

    /**
     * Opens the account center.
     *
     * @param activity Context.
     */
    public static void openAccountCenter(Activity activity) {
        // The activity is not checked here.
        if (!isInited() || !isUserValid()) {
            return;
        }

        getProvider().getAccountCenter().open(activity);
    }

    /**
     * Opens the configured page url.
     *
     * @param activity Context.
     */
    public static void openUrlPage(Activity activity) {
        if (!isActivityValid(activity)
                || !isInited()) {
            return;
        }

        String url = getProvider().config().mainEntry.pageUrl;
        new GameBoxLauncher()
                .openGiftAction(url)
                .launchHtmlDialog(activity);
    }

    /**
     * Opens the share page.
     *
     * @param activity Context.
     */
    public static void share(Activity activity) {
        if (!isActivityValid(activity)
                || !isInited() || !isUserValid()) {
            return;
        }

        ShareManager.show(activity);
    }

    /**
     * Installs the upgrade of a game.
     *
     * @param guiInfo  The valid information of upgrade result.
     * @param progress Callback for progress of upgrading the
     *                 package.
     */
    public static void upgradeGameSilently(UpgradeInfo guiInfo,
                                           UpgradeProgress<Void> progress) {
        if (!isActivityValid(getProvider().getActivity())
                || !checkNotNull(guiInfo, "GameUpgradeInfo gui")
                || !checkNotNull(progress, "UpgradeProgress<Void> progress")
                || !isInited()) {
            return;
        }

        UpgradeFlow.installUpgrade((UpgradeModel) guiInfo, progress);
    }

    /**
     * Each failed check logs an error, so guarded calls leave a trace in the log.
     */
    public static boolean isInited() {
        final boolean ready = SdkInitializer.isInited();
        if (!ready) {
            Log.e(ActivityTracker.TAG, ActivityTracker.TAG + " not inited");
        }

        return ready;
    }

    private static boolean isUserValid() {
        final boolean valid = getProvider().isLoggedIn();
        if (!valid) {
            Log.e(ActivityTracker.TAG, ActivityTracker.TAG + " User not Valid");
        }

        return valid;
    }

    private static boolean checkNotNull(Object object, String paramName) {
        final boolean ok = object != null;
        if (!ok) {
            Log.e(ActivityTracker.TAG, paramName + " cannot be null");
        }

        return ok;
    }

    private static boolean checkNotEmpty(String str, String paramName) {
        final boolean ok = !TextUtils.isEmpty(str);
        if (!ok) {
            Log.e(ActivityTracker.TAG, paramName + " cannot be empty");
        }

        return ok;
    }

    private static boolean isActivityValid(Activity activity) {
        final boolean ok = ActivityUtils.isAlive(activity);
        if (!ok) {
            Log.e(ActivityTracker.TAG, "Activity cannot be null or isFinishing");
        }

        return ok;
    }

    private static ActivityTracker getProvider() {
        return ActivityTracker.getInstance();
    }
}
