package cn.m4399.operate.provider;

import android.app.Activity;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * The SDK's state while a game runs: the game's activity on top, this device, the signed-in user
 * and the game's settings from the server.
 */
public class ActivityTracker {
    public static final String TAG = "m4399-operate";
    private static final String SDK_VERSION = "3.7.0";
    private static final ActivityTracker INSTANCE = new ActivityTracker();

    private WeakReference<Activity> activity = new WeakReference<>(null);
    private String deviceId;
    private UserModel user = new UserModel();
    private GameInfo config = new GameInfo();

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Follows the activity on top from now on.
     */
    public void init(Activity activity) {
        setActivity(activity);
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityResumed(Activity resumed) {
                setActivity(resumed);
            }
        });
    }

    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        return activity.get();
    }

    /**
     * A random id made on this device's first run and kept in the SDK's preferences.
     */
    public synchronized String deviceId() {
        if (deviceId == null) {
            deviceId = Preferences.getString("device_id", "");
            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
                Preferences.putString2("device_id", deviceId);
            }
        }
        return deviceId;
    }

    public UserModel getUser() {
        return user;
    }

    public GameInfo config() {
        return config;
    }

    public void setConfig(GameInfo config) {
        this.config = config;
    }
}
