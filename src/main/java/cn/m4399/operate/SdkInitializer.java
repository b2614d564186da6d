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
 * the game's settings from the server; the game's global listener hears when that is done.
 */
public class SdkInitializer {
    private static final String INIT_URL = "https://m.api.example/openapiv2/init-index.html";
    private static volatile boolean inited;

    public static synchronized void init(final Activity activity, OperateConfig config) {
        if (inited) {
            return;
        }
        OperateCenter.getInstance().setConfig(config);
        AppContext.init(activity, config);
        ActivityTracker.getInstance().init(activity);
        NetworkHelper.init(activity.getApplicationContext());
        DownloadHelper.registerCompletionReceiver(activity);
        CrashHandler.install();
        UidChangeNotifier.start(new UidChangeNotifier.UserListener() {
            @Override
            public void onUserChanged(UserModel user) {
                SdkInitializer.onUserChanged(user.isValid(), user.toUser());
            }
        });
        inited = true;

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
                            DownloadHelper2 downloadHelper = new DownloadHelper2();
                            downloadHelper.init(result.data().download);
                            downloadHelper.resolveRedirect();
                            new HeartbeatController().start();
                            // The pad edition's purchase check, when the game's settings turn it
                            // on; the game hears of the init once the player has passed it.
                            GameCheckHelper.initPackageName(activity);
                            GameCheckHelper.checkPaid(activity, new ResultCallback<Void>() {
                                @Override
                                public void onResult(AlResult<Void> paid) {
                                    onInitFinished(true);
                                }
                            });
                        } else {
                            onInitFinished(false);
                        }
                    }
                });
    }

    private static void onInitFinished(boolean success) {
        OperateCenter.OnInitGlobalListener listener = OperateCenter.getInstance().getOnInitGlobalListener();
        if (listener != null) {
            listener.onInitFinished(success, new User());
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
        if (!valid) {
            ActivityTracker.getInstance().reset();
            ActivityTracker.getInstance().getLoginCache().clear();
        }
    }
}
