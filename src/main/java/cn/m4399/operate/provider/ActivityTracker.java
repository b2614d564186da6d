/*
 * Holds, in one eagerly made instance, the state the rest of the SDK reads while a game runs: the
 * game's activity on top, this device's ids, the signed-in user, the server's game settings and
 * the helpers built around them. Sign-in calls pass through to the AccountManager, whose user and
 * observers every other part shares, and setUser also starts the rating countdown. init must run
 * with the game's activity before getActivity can return it. Device data is built lazily: deviceId
 * is read from or saved to preferences once, and the JSON forms are rebuilt from it on each call.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.UserStorage;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.antiaddiction.anti.AntiManager;
import cn.m4399.operate.comment.CommentManager;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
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
    /**
     * Built when the class loads, so every caller shares one tracker. The fields below keep their
     * defaults until init, setUser and setConfig fill them.
     */
    private static final ActivityTracker INSTANCE = new ActivityTracker();

    /**
     * Held weakly so a finished activity can be collected. getActivity returns null until init or
     * setActivity runs, and again once the activity is gone.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * Filled on the first deviceId call and reused after that.
     */
    private String deviceId;
    private final AccountManager accounts = new AccountManager();
    private final TimeMachine timeMachine = new TimeMachine();
    private final AntiManager antiManager = new AntiManager();
    /** The prompt a minor sees before the real name is submitted. */
    public final MinorPrompt minorPrompt = new MinorPrompt();
    /**
     * accounts must stay declared above this line: field initializers run in order, so moving it
     * below would hand the controller null.
     */
    private final FabController fabController = new FabController(accounts);
    /**
     * The player's personal center (OperateApi.showPersonalCenter).
     */
    public final PersonalCenter personalCenter = new PersonalCenter();
    private final AccountCenter accountCenter = new AccountCenter();
    private final DelayCoupon delayCoupon = new DelayCoupon();
    private String udid = "";
    /**
     * Null means this device's own info is built on each call; setDeviceInfo stores a cloud pay
     * request's value in its place.
     */
    private String deviceInfo;
    /**
     * Starts as an unparsed GameInfo, so every feature reads as off and every url as empty until
     * setConfig installs the server's answer.
     */
    private GameInfo config = new GameInfo();
    /** The rating prompt: CommentManager.showComment, or autoPrompt when the game allows it. */
    public final CommentManager commentManager = new CommentManager();
    /** Told whether the player commented in the game box, by the comment page it opened. */
    public ResultCallback<Void> commentResultCallback;

    private ActivityTracker() {
        // The user starts empty rather than null, so getUser, isLoggedIn and currentUserId can be
        // called before anyone signs in.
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
     * Follows the game's activity on top from now on. The SDK's own pages (AbsActivity: login,
     * recharge...) show over it and don't count, so the float ball and the SDK's dialogs stay on
     * the game's screen.
     */
    public void init(Activity activity) {
        // Set first, so the activity that called init counts as on top before any resume is seen.
        setActivity(activity);
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityResumed(Activity resumed) {
                // Each resumed game activity replaces the last one, so whichever game activity
                // came to the front most recently is the one getActivity returns.
                if (!(resumed instanceof AbsActivity)) {
                    setActivity(resumed);
                }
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
        // The method is synchronized, so two threads can't both find the id unset and save
        // different ones.
        if (deviceId == null) {
            deviceId = Preferences.getString("device_id", "");
            // An empty stored value is how a first run shows. The new id is a UUID without its
            // dashes (32 hex characters), saved so later runs reuse it.
            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
                Preferences.putString2("device_id", deviceId);
            }
        }
        return deviceId;
    }

    /**
     * This device as the pay server reads it, as JSON: the one a cloud pay request brought, else
     * this device's own (its id and model, the game key and the SDK version).
     */
    public String getDeviceInfo() {
        // A value set by setDeviceInfo wins over this device's own. The device's own info is not
        // cached but rebuilt each time.
        if (deviceInfo != null) {
            return deviceInfo;
        }
        try {
            OperateConfig operateConfig = OperateCenter.getInstance().getConfig();
            // GAME_KEY is sent empty when the game has not set an OperateConfig yet.
            return new JSONObject()
                    .put("DEVICE_IDENTIFIER", deviceId())
                    .put("DEVICE_MODEL", android.os.Build.MODEL)
                    .put("GAME_KEY", operateConfig == null ? "" : operateConfig.getGameKey())
                    .put("SDK_VERSION", SDK_VERSION)
                    .toString();
        } catch (JSONException e) {
            // Falls back to the bare device id rather than failing the request.
            return deviceId();
        }
    }

    public void setDeviceInfo(String deviceInfo) {
        // Passing null goes back to this device's own info.
        this.deviceInfo = deviceInfo;
    }

    /**
     * Signs in the user of a state (session) and uid that another app handed over.
     */
    public void login(String state, String uid, ResultCallback<UserModel> callback) {
        accounts.loadUser(state, uid, callback);
    }

    /**
     * Signs in again the player saved on the device at the last login, as the SDK's init does;
     * the callback fails at once when nobody is saved.
     */
    public void login(Activity activity, ResultCallback<UserModel> callback) {
        accounts.login(activity, callback);
    }

    public UserModel getUser() {
        return accounts.user;
    }

    /**
     * The player signed in: the user is kept, saved and told to the user's observers, and the
     * rating prompt counts down when the game allows it.
     */
    public void setUser(UserModel user) {
        // Runs on every login, after the user is stored. Whether the prompt actually counts down
        // is left to autoPrompt and the game's comment setting.
        accounts.setUser(user);
        commentManager.autoPrompt();
    }

    /**
     * Nobody is signed in any more: the user is emptied and the observers told.
     */
    public void reset() {
        accounts.clearUser();
    }

    /**
     * A player is signed in: the user has a uid and a state.
     */
    public boolean isLoggedIn() {
        return accounts.user.isValid();
    }

    /**
     * When the user was last set (the player signed in), in epoch milliseconds.
     */
    public long getLoginTime() {
        return accounts.lastUpdated;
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

    /**
     * Reads the signed-in user again from the server (its real-name state, say), without telling
     * the user's observers.
     */
    public void refreshUser(ResultCallback<UserModel> callback) {
        accounts.refreshUser(callback);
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
        // null becomes empty, so udid() and encodeDevice never pass on null.
        this.udid = udid == null ? "" : udid;
    }

    /**
     * This device as the account requests send it: its ids and the uid it signs in for, as JSON.
     */
    public String encodeDevice(String uid) {
        try {
            // For example, device id abc, no udid and a null uid give the keys device_id "abc",
            // udid "" and uid "".
            return new JSONObject()
                    .put("device_id", deviceId())
                    .put("udid", udid)
                    .put("uid", uid == null ? "" : uid)
                    .toString();
        } catch (JSONException e) {
            // Same fallback as getDeviceInfo: the bare device id.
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

    /**
     * The float ball on the game's screen: it follows the signed-in user by itself, and the
     * dialogs that cover the game hide it while they show.
     */
    public FabController fabController() {
        return fabController;
    }

    public AccountCenter getAccountCenter() {
        return accountCenter;
    }

    /**
     * The SDK's features the game's server sets (init-index), all off until it answers.
     */
    public Features getFeatures() {
        // Read through the current config each time, so after setConfig callers get the new
        // features. A Features object kept from before stays the old one.
        return config.features;
    }

    public DelayCoupon getDelayCoupon() {
        return delayCoupon;
    }

    /**
     * The web login pages' cookies, or null when the system has no web view.
     */
    public SessionStore getSessionStore() {
        try {
            // A new wrapper is made on each call. CookieManager.getInstance can throw when the
            // device has no usable WebView, which is why any Throwable is caught; callers must
            // check for null.
            return new SessionStore(CookieManager.getInstance());
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The saved user the SDK signs the player in with again.
     */
    public UserStorage getLoginCache() {
        // Built fresh on each call rather than kept.
        return new UserStorage();
    }

    public GameInfo config() {
        return config;
    }

    public void setConfig(GameInfo config) {
        // Replaces the whole GameInfo rather than merging into it. Parts of the old one held
        // elsewhere keep their old values.
        this.config = config;
    }

    /**
     * The web pages' session: clearing it signs the player out of the login pages too.
     */
    /**
     * Whether a minor is asked to confirm before the real name is submitted (RealNameAuth): once
     * per process.
     */
    public static class MinorPrompt {
        /**
         * On until something turns it off.
         */
        private boolean enabled = true;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static class SessionStore {
        private final CookieManager cookies;

        SessionStore(CookieManager cookies) {
            this.cookies = cookies;
        }

        public void clear() {
            // A null callback means no one is told when the asynchronous removal finishes. flush
            // then writes the cookie store out, so the removal survives the process ending.
            cookies.removeAllCookies(null);
            cookies.flush();
        }
    }
}
