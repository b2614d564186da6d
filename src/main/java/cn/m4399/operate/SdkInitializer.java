/*
 * Starts the SDK: setup that happens once per process, then a request for the game's settings on
 * every init attempt that proceeds. The static flags control this. started guards the one-time
 * setup, loading blocks calls while an attempt runs, and inited blocks them after a success. On
 * success, the game info is stored, the helpers are started, the purchase check runs and the last
 * login is restored, and only then does onInitFinished(true) tell the game. On failure,
 * onInitFinished(false) clears loading, so the next init call tries again.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.flavor.pad.GameCheckHelper;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.GameInfo;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkHelper;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * Starts the SDK once per process: its context, the activity tracker and the network, then loads
 * the game's settings from the server (again at the next init when that failed); the game's global listener hears when that is done, with
 * the player signed in again from the last login, if any.
 */
public class SdkInitializer {
    private static final String INIT_URL = "https://m.api.example/openapiv2/init-index.html";
    /** True once the settings have loaded and, for a pad game, the purchase check has passed. */
    private static volatile boolean inited;
    /**
     * Kept apart from inited so that a retry after a failed init does not register the receiver,
     * crash handler or user listener a second time.
     */
    private static boolean started;
    /** An init is under way: its settings request or purchase check has not ended yet. */
    private static boolean loading;

    public static synchronized void init(final Activity activity, OperateConfig config) {
        // Returns without any effect, so the config passed in a call made during loading or after
        // success is ignored.
        if (inited || loading) {
            return;
        }
        // Runs on every attempt that gets this far, so a retry after a failure can bring a new
        // config.
        OperateCenter.getInstance().setConfig(config);
        AppContext.init(activity, config);
        if (!started) {
            started = true;
            ActivityTracker.getInstance().init(activity);
            NetworkHelper.init(activity.getApplicationContext());
            DownloadHelper.registerCompletionReceiver(activity);
            CrashHandler.install();
            // Routes the tracker's user changes into onUserChanged below.
            UidChangeNotifier.start(new UidChangeNotifier.UserListener() {
                @Override
                public void onUserChanged(UserModel user) {
                    SdkInitializer.onUserChanged(user.isValid(), user.toUser());
                }
            });
        }
        // Set before the request goes out, so calls made while waiting on the network return
        // early.
        loading = true;

        NetworkRequest.post()
                .url(INIT_URL)
                .addBodyParam("game_key", config.getGameKey())
                .addBodyParam("device", ActivityTracker.getInstance().deviceId())
                .addBodyParam("sdk_version", ActivityTracker.getSdkVersion())
                .addBodyParam("package", activity.getPackageName())
                .execute(GameInfo.class, new ResultCallback<GameInfo>() {
                    @Override
                    public void onResult(AlResult<GameInfo> result) {
                        if (result.success()) {
                            ActivityTracker.getInstance().setConfig(result.data());
                            // The game box downloader is given the download settings from the same
                            // response that was just stored.
                            GameBoxDownloader downloadHelper = new GameBoxDownloader();
                            downloadHelper.init(result.data().download);
                            downloadHelper.resolveRedirect();
                            new HeartbeatController().start();
                            // The pad edition's purchase check, when the game's settings turn it
                            // on; once the player has passed it, the player saved at the last
                            // login is signed in again, then the game hears of the init.
                            GameCheckHelper.initPackageName(activity);
                            GameCheckHelper.checkPaid(activity, new ResultCallback<Void>() {
                                @Override
                                public void onResult(AlResult<Void> paid) {
                                    // onInitFinished(true) follows whatever login returns, so the
                                    // game's listener then reads whichever user the tracker holds.
                                    ActivityTracker.getInstance().login(activity, new ResultCallback<UserModel>() {
                                        @Override
                                        public void onResult(AlResult<UserModel> user) {
                                            onInitFinished(true);
                                        }
                                    });
                                }
                            });
                        } else {
                            // The game still hears of the init, with false and the tracker's
                            // current user.
                            onInitFinished(false);
                        }
                    }
                });
    }

    /** A failed init leaves the next init call to load the settings again. */
    private static void onInitFinished(boolean success) {
        // inited is volatile so isInited, which is not synchronized, sees the value from other
        // threads.
        inited = success;
        loading = false;
        OperateCenter.OnInitGlobalListener listener = OperateCenter.getInstance().getOnInitGlobalListener();
        if (listener != null) {
            // Called after the login step on success, so the user passed here is the restored
            // player, if one was signed in again.
            listener.onInitFinished(success, ActivityTracker.getInstance().getUser().toUser());
        }
    }

    public static boolean isInited() {
        return inited;
    }

    /**
     * The game's user changed. A signed-out user empties the SDK's user and its saved copy, so
     * nothing signs the player in with it again.
     */
    public static void onUserChanged(boolean valid, User user) {
        // A change to a valid user does nothing here.
        if (!valid) {
            ActivityTracker.getInstance().reset();
            ActivityTracker.getInstance().getLoginCache().clear();
        }
    }
}
