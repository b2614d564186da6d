package cn.m4399.operate;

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
     * A game's listener of init and of the user's account changes.
     */
    public interface OnInitGlobalListener {
        void onInitFinished(boolean success, User user);

        void onSwitchUserAccountFinished(boolean success, User user);

        void onUserAccountLogout(boolean success);
    }
}
