/*
 * Keeps the current user in memory and tells Observable listeners when it is replaced or cleared.
 * login starts from the stored user, falls back to the device preferences when the stored state is
 * empty, and then hands off to AccountLauncher. setUser saves the new model, notifies observers
 * and stamps lastUpdated. refreshUser and loadUser post to the OAuth endpoint and swap in the
 * returned model on success. refreshUserInfo only trades a refresh token for an OauthModel and
 * changes no state here.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.UserStorage;
import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

class AccountManager extends Observable {
    /**
     * Replaced as a whole object by login, setUser, refreshUser, loadUser and clearUser; it stays
     * null until one of them runs.
     */
    UserModel user;
    /**
     * Wall-clock milliseconds, stamped only by setUser after its observers have returned.
     */
    long lastUpdated;

    private static final String oauthUrl = "https://m.4399api.com/openapiv2/oauth.html";
    private static final String refreshUrl = "https://m.4399api.com/openapiv2/oauth-getinfobyrefresh.html";

    /**
     * Load user information from device preferences.
     */
    private void loadFromDevice() {
        // Every value is read as a string from the "device" store and converted here; keys missing
        // from the store get the defaults shown.
        Preferences preferences = Preferences.ofName("device");

        user.state = preferences.getString2("state", "");
        user.code = preferences.getString2("code", "");
        user.name = preferences.getString2("USER_NAME", "");
        user.nick = preferences.getString2("NICK", "");
        user.uid = preferences.getString2("UID", "");
        user.phone = preferences.getString2("bindedphone", "");
        user.server = preferences.getString2("SERVER_SERIAL", "");

        // Avatar and greeting are not kept in this store, so they start blank.
        user.avatar = "";
        user.accessToken = preferences.getString2("access_token", "");
        user.accountType = preferences.getString2("account_type", "");
        user.greeting = "";
        user.idChecked = Boolean.parseBoolean(preferences.getString2("id_checked", "false"));
        user.idCheckedReal = Boolean.parseBoolean(preferences.getString2("id_checked_real", "false"));
        // parseInt throws NumberFormatException on a non-numeric stored value; login catches it,
        // so fields assigned before the throw keep their new values and later ones keep what
        // UserStorage loaded.
        user.idCardState = Integer.parseInt(preferences.getString2("idcard_state", "0"));
        // A missing key gives -1 here, while a missing idcard_state gives 0.
        user.phoneBound = Integer.parseInt(preferences.getString2("phone_bound", "-1"));
        user.idCardEditable = Boolean.parseBoolean(preferences.getString2("idcard_editable", "false"));
    }

    /**
     * Sends the state of ActivityTracker's user, not of this.user, along with the device id; the
     * reply is parsed as a UserModel and passed to the callback unchanged.
     */
    private void fetchUser(ResultCallback<UserModel> callback) {
        ActivityTracker tracker = ActivityTracker.getInstance();
        NetworkRequest.post()
                .url(oauthUrl)
                .addBodyParam("device", tracker.deviceId())
                .addBodyParam("state", tracker.getUser().state)
                .execute(UserModel.class, callback);
    }

    void login(Activity activity, ResultCallback<UserModel> callback) {
        // The stored copy always replaces the in-memory user first, even when one is already held.
        user = UserStorage.load(UserModel.class);
        // Try to load user from device.
        if (TextUtils.isEmpty(user.state)) {
            try {
                loadFromDevice();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The launcher receives the loaded model with mode 1 and reports the login result through
        // the callback.
        AccountLauncher.loginWithModel(activity, user, 1, callback);
    }

    void setUser(UserModel user) {
        this.user = user;
        UserStorage.save(user);

        // Observable ignores notifyObservers unless setChanged was called first; observers run on
        // the calling thread before lastUpdated is stamped.
        super.setChanged();
        super.notifyObservers(user);
        lastUpdated = System.currentTimeMillis();
    }

    void refreshUserInfo(String refreshToken, String deviceId, ResultCallback<OauthModel> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("refresh_token", refreshToken);
        params.put("device", ActivityTracker.getInstance().encodeDevice(deviceId));
        // When no login type is stored, the built-in default value is sent as the source.
        params.put("source", Preferences.getString("key_login_type", "4399"));

        NetworkRequest.post()
                .url(refreshUrl)
                .addBodyParams(params)
                .execute(OauthModel.class, callback);
    }

    void clearUser() {
        // The null check covers a call made before any login has set a user.
        if (user != null) {
            user.clear();
        }

        // Use an empty user rather than null.
        user = new UserModel();
        // Observers receive the empty model; UserStorage and lastUpdated are left as they were.
        super.setChanged();
        super.notifyObservers(user);
    }

    /**
     * Refresh user info.
     *
     * @param callback called after the app requests user-info from internet; on success the user info in
     *                 common storage and memory get updated.
     */
    public void refreshUser(final ResultCallback<UserModel> callback) {
        // Expects user to be non-null; an invalid user fails with BAD at once and sends no
        // request.
        if (!user.isValid()) {
            callback.onResult(new AlResult<UserModel>(AlResult.BAD));
            return;
        }

        ActivityTracker tracker = ActivityTracker.getInstance();

        NetworkRequest.post()
                .url(oauthUrl)
                .addBodyParam("refresh", "1")
                .addBodyParam("device", tracker.deviceId())
                .addBodyParam("state", tracker.getUser().state)
                .addBodyParam("source", Preferences.getString("key_login_type", "4399"))
                .execute(UserModel.class, new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> response) {
                        if (response.success()) {
                            // Refresh user.
                            user = response.data();
                            // Memory and storage are updated, but unlike setUser no observer is
                            // notified and lastUpdated is unchanged.
                            UserStorage.save(user);
                        }

                        callback.onResult(response);
                    }
                });
    }

    /**
     * Load user info by the specified user-id and match the specified login state.
     *
     * @param callback Called when load complete.
     */
    public void loadUser(String state, String uid, ResultCallback<UserModel> callback) {
        // Cache hit example: with a valid user holding state "s1" and uid "u1", loadUser("s1",
        // "u1", cb) answers OK with that same object and sends no request.
        if (user != null && user.isValid() &&
                TextUtils.equals(state, user.state) && TextUtils.equals(uid, user.uid)) {
            callback.onResult(new AlResult<>(AlResult.OK, user));
            return;
        }

        // The placeholder replaces the current user before the fetch; if the fetch fails it stays
        // in memory with only uid and state set, and it is never saved.
        user = new UserModel();
        user.uid = uid;
        user.state = state;
        fetchUser(new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> response) {
                if (response.success()) {
                    user = response.data();
                }
                callback.onResult(response);
            }
        });
    }
}
