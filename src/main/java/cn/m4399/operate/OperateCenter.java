package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.provider.ActivityTracker;

/**
 * The SDK as a game holds it: its config and the listener of its global events.
 */
public class OperateCenter {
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

    void setOnInitGlobalListener(OnInitGlobalListener listener) {
        this.onInitGlobalListener = listener;
    }

    /**
     * Starts the SDK, as OperateApi.initGlobal does; the listener hears init and the user's
     * account changes.
     */
    public void init(Activity activity, OnInitGlobalListener listener) {
        setOnInitGlobalListener(listener);
        SdkInitializer.init(activity, config);
    }

    /**
     * Shows the game's page in the game box, or in the SDK's web page when the box is missing.
     */
    public void showGameDetail(Activity activity) {
        new GameBoxLauncher().openGameDetail().launchHtmlDialog(activity);
    }

    /**
     * A player is signed in.
     */
    public boolean isLogin() {
        return ActivityTracker.getInstance().getUser().isValid();
    }

    /**
     * Signs the player out, on the server too, as OperateApi.logout does.
     */
    public void logout() {
        AccountLauncher.setNeedAgree(false);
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
     * A game's listener of a recharge's end: whether it was paid, its code and message.
     */
    public interface OnRechargeFinishedListener {
        void onRechargeFinished(boolean success, int resultCode, String msg);
    }
}
