package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.UserStorage;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.antiaddiction.anti.AntiManager;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;

import java.lang.ref.WeakReference;
import java.util.Observer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's state while a game runs: the game's activity on top, this device, the signed-in user
 * and the game's settings from the server.
 */
public class ActivityTracker {
    public static final String TAG = "m4399-operate";
    private static final String SDK_VERSION = "3.7.0";
    /** The channel the SDK is distributed through. */
    private static final String CHANNEL = "m4399";
    private static final ActivityTracker INSTANCE = new ActivityTracker();

    private WeakReference<Activity> activity = new WeakReference<>(null);
    private String deviceId;
    private final AccountManager accounts = new AccountManager();
    private final TimeMachine timeMachine = new TimeMachine();
    private final AntiManager antiManager = new AntiManager();
    private final Floater floater = new Floater();
    private String udid = "";
    private GameInfo config = new GameInfo();

    private ActivityTracker() {
        accounts.user = new UserModel();
    }

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public String channel() {
        return CHANNEL;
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
        return accounts.user;
    }

    /**
     * The player signed in: the user is kept, saved and told to the user's observers.
     */
    public void setUser(UserModel user) {
        accounts.setUser(user);
    }

    /**
     * Nobody is signed in any more: the user is emptied and the observers told.
     */
    public void reset() {
        accounts.clearUser();
    }

    public String currentUserId() {
        return accounts.user.uid;
    }

    /**
     * Observers get the new UserModel whenever the user is set or reset.
     */
    public void addUserObserver(Observer observer) {
        accounts.addObserver(observer);
    }

    public void removeUserObserver(Observer observer) {
        accounts.deleteObserver(observer);
    }

    /**
     * Asks the server for the user of a refresh token, such as the game box or the one-key login
     * give.
     */
    public void refreshOauth(String refreshToken, String uid, ResultCallback<OauthModel> callback) {
        accounts.refreshUserInfo(refreshToken, uid, callback);
    }

    public boolean isInited() {
        return SdkInitializer.isInited();
    }

    public Context context() {
        return AppContext.context();
    }

    /**
     * The device id the game box gave for this device, if it gave one.
     */
    public String udid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid == null ? "" : udid;
    }

    /**
     * This device as the account requests send it: its ids and the uid it signs in for, as JSON.
     */
    public String encodeDevice(String uid) {
        try {
            return new JSONObject()
                    .put("device_id", deviceId())
                    .put("udid", udid)
                    .put("uid", uid == null ? "" : uid)
                    .toString();
        } catch (JSONException e) {
            return deviceId();
        }
    }

    public TimeMachine getTimeMachine() {
        return timeMachine;
    }

    /**
     * Checks whether the signed-in player may play on.
     */
    public AntiManager getAntiManager() {
        return antiManager;
    }

    public Floater floater() {
        return floater;
    }

    /**
     * The web login pages' cookies, or null when the system has no web view.
     */
    public SessionStore getSessionStore() {
        try {
            return new SessionStore(CookieManager.getInstance());
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The saved user the SDK signs the player in with again.
     */
    public UserStorage getLoginCache() {
        return new UserStorage();
    }

    public GameInfo config() {
        return config;
    }

    public void setConfig(GameInfo config) {
        this.config = config;
    }

    /**
     * The web pages' session: clearing it signs the player out of the login pages too.
     */
    public static class SessionStore {
        private final CookieManager cookies;

        SessionStore(CookieManager cookies) {
            this.cookies = cookies;
        }

        public void clear() {
            cookies.removeAllCookies(null);
            cookies.flush();
        }
    }

    /**
     * The float ball on the game's screen, which shows the signed-in user's state.
     */
    public static class Floater {
        /**
         * Shows the current user's state; there is nothing to show until a float ball is there.
         */
        public void refresh() {
        }
    }
}
