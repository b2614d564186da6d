/*
 * Keeps one eagerly made instance holding the game's OperateConfig and its global listener. It
 * forwards init, login state, logout and the game page to OperateApi and GameBoxLauncher.
 * setConfig must come before init, because init passes whatever the config field holds at that
 * moment, null included.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ActivityTracker;

/**
 * The SDK as a game holds it: its config and the listener of its global events.
 */
public class OperateCenter {
    /**
     * Created at class load, so getInstance never returns null and needs no locking.
     */
    private static final OperateCenter INSTANCE = new OperateCenter();

    private OperateConfig config;
    private OnInitGlobalListener onInitGlobalListener;

    private OperateCenter() {
    }

    public static OperateCenter getInstance() {
        return INSTANCE;
    }

    public static String getVersion() {
        return ActivityTracker.getSdkVersion();
    }

    public OperateConfig getConfig() {
        return config;
    }

    public void setConfig(OperateConfig config) {
        this.config = config;
    }

    public OnInitGlobalListener getOnInitGlobalListener() {
        return onInitGlobalListener;
    }

    /**
     * Only code in this package can set the listener; init hands its listener straight to
     * OperateApi instead of storing it here.
     */
    void setOnInitGlobalListener(OnInitGlobalListener listener) {
        this.onInitGlobalListener = listener;
    }

    /**
     * Starts the SDK, as OperateApi.initGlobal does; the listener hears init and the user's
     * account changes.
     */
    public void init(Activity activity, OnInitGlobalListener listener) {
        OperateApi.initGlobal(activity, config, listener);
    }

    /**
     * Shows the game's page in the game box, or in the SDK's web page when the box is missing.
     */
    public void showGameDetail(Activity activity) {
        // A new launcher is made for each call.
        new GameBoxLauncher().openGameDetail().launchHtmlDialog(activity);
    }

    /**
     * A player is signed in.
     */
    public boolean isLogin() {
        return OperateApi.isUserLogged();
    }

    /**
     * Signs the player out, on the server too, as OperateApi.logout does.
     */
    public void logout() {
        OperateApi.logout();
    }

    /**
     * A game's listener of init and of the user's account changes.
     */
    public interface OnInitGlobalListener {
        void onInitFinished(boolean success, User user);

        void onSwitchUserAccountFinished(boolean success, User user);

        void onUserAccountLogout(boolean success);
    }

    /**
     * A game's listener of a login's end: whether the player signed in, its code and the user.
     */
    public interface OnLoginFinishedListener {
        void onLoginFinished(boolean success, int resultCode, User userInfo);
    }

    /**
     * A game's listener of the quit dialog: true when the player quits, false when he stays.
     */
    public interface OnQuitGameListener {
        void onQuitGame(boolean shouldQuit);
    }

    /**
     * A game's listener of a recharge's end: whether it was paid, its code and message.
     */
    public interface OnRechargeFinishedListener {
        void onRechargeFinished(boolean success, int resultCode, String msg);
    }
}
