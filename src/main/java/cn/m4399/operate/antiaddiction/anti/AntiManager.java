package cn.m4399.operate.antiaddiction.anti;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.AgaPopupData;
import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.InfoData;
import cn.m4399.operate.LoginData;
import cn.m4399.operate.LoginTipData;
import cn.m4399.operate.TipData;
import cn.m4399.operate.VisitorData;
import cn.m4399.operate.fv.FvBubbleData;
import cn.m4399.operate.fv.FvNarrative;
import cn.m4399.operate.fv.FvPopupData;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The anti-addiction check of the signed-in player, at login and then every while as the server
 * says: whether the player may play on (codes 100 to 202), must sign in again (203) or is refused
 * (401 to 403), and the popups the player must see (tips, the real-name form, the visitor's and
 * the play-time notices, bubbles, the face verification). No check runs while a popup is up. A
 * check asked for while one is pending is held back until the pending flag is cleared.
 */
public class AntiManager {
    private static final String CHECK_URL = "https://m.api.example/openapiv2/anti-check.html";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AntiListener listener = new AntiListener() {
        @Override
        public void onInfo(InfoData data, Map<String, Object> map) {
            dialogs.showInfoDialog(data, map, null);
        }

        @Override
        public void onBubble(BubbleInfo data, Map<String, Object> map) {
            dialogs.showBubble(data, map);
        }

        @Override
        public void onAgaPopup(AgaPopupData data, Map<String, Object> map) {
            dialogs.showAgaDialog(data, map);
        }

        @Override
        public void onLoginTip(LoginTipData data, Map<String, Object> map) {
            dialogs.showLoginTipDialog(data, map, null);
        }

        @Override
        public void onExit(Map<String, Object> map) {
            setDialogShowing(false);
            start();
        }
    };
    private final AntiDialogManager dialogs = new AntiDialogManager(listener);
    private final Runnable nextCheck = new Runnable() {
        @Override
        public void run() {
            UserModel user = ActivityTracker.getInstance().getUser();
            if (user.isValid() && !dialogShowing) {
                refresh(user, false, false, new ResultCallback<LoginData>() {
                    @Override
                    public void onResult(AlResult<LoginData> result) {
                        Logger.debug("Anti-addiction check: %s", result);
                    }
                });
            }
        }
    };
    private boolean pending;
    private Runnable heldCheck;
    private boolean dialogShowing;
    /** Seconds from one check to the next, as the last check said; 0 for none. */
    private int interval;

    public void setPending(boolean pending) {
        this.pending = pending;
        if (!pending && heldCheck != null) {
            Runnable check = heldCheck;
            heldCheck = null;
            check.run();
        }
    }

    /**
     * The check after login: the popups it brings are shown in login mode, and the login finishes
     * once the player leaves them.
     */
    public void check(final UserModel user, final ResultCallback<LoginData> callback) {
        if (pending) {
            heldCheck = new Runnable() {
                @Override
                public void run() {
                    check(user, callback);
                }
            };
            return;
        }

        refresh(user, false, true, callback);
    }

    /**
     * Asks the server now. An empty user is refused at once (401).
     *
     * @param quiet true when the caller only wants the verdict (leaving a popup): the popups of
     *              the answer are not shown
     * @param login true for the check after login, whose popups are shown in login mode
     */
    public void refresh(UserModel user, final boolean quiet, final boolean login,
                        final ResultCallback<LoginData> callback) {
        if (!user.isValid()) {
            callback.onResult(new AlResult<LoginData>(401, false, ResUtils.getString("m4399_ope_user_invalid")));
            return;
        }

        handler.removeCallbacks(nextCheck);
        ActivityTracker tracker = ActivityTracker.getInstance();
        NetworkRequest.post().url(CHECK_URL)
                .addBodyParam("device", tracker.deviceId())
                .addBodyParam("state", user.state)
                .addBodyParam("login", login ? "1" : "0")
                .execute(LoginData.class, new ResultCallback<LoginData>() {
                    @Override
                    public void onResult(AlResult<LoginData> result) {
                        if (result.success()) {
                            interval = result.data().nextCheck;
                            if (!quiet && result.data().userInfo != null) {
                                show(result.data().userInfo, login);
                            }
                        }
                        // A failed check keeps the last interval, so the checks go on.
                        start();
                        callback.onResult(result);
                    }
                });
    }

    /**
     * Shows the answer's first popup ("show"), with all its popups by key for the buttons that
     * lead from one to another.
     */
    private void show(JSONObject userInfo, boolean login) {
        Map<String, Object> map = parsePopups(userInfo.optJSONObject("popups"));
        Object popup = map.get(userInfo.optString("show"));
        dialogs.setLoginMode(login);
        if (popup instanceof TipData) {
            setDialogShowing(true);
            dialogs.showTipDialog((TipData) popup, map);
        } else if (popup instanceof InfoData) {
            setDialogShowing(true);
            listener.onInfo((InfoData) popup, map);
        } else if (popup instanceof BubbleInfo) {
            listener.onBubble((BubbleInfo) popup, map);
        } else if (popup instanceof AgaPopupData) {
            setDialogShowing(true);
            listener.onAgaPopup((AgaPopupData) popup, map);
        } else if (popup instanceof LoginTipData) {
            setDialogShowing(true);
            listener.onLoginTip((LoginTipData) popup, map);
        } else if (popup instanceof FvPopupData) {
            dialogs.showFvDialog((FvPopupData) popup, map);
        } else if (popup instanceof FvBubbleData) {
            dialogs.showFvBubble((FvBubbleData) popup, map);
        }
    }

    /**
     * Each popup by its key, as the model of its kind.
     */
    private static Map<String, Object> parsePopups(JSONObject popups) {
        Map<String, Object> map = new HashMap<>();
        if (popups == null) {
            return map;
        }
        for (Iterator<String> keys = popups.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject json = popups.optJSONObject(key);
            Object popup = json == null ? null : parsePopup(json);
            if (popup != null) {
                map.put(key, popup);
            }
        }
        return map;
    }

    private static Object parsePopup(JSONObject json) {
        switch (json.optString("kind")) {
            case "tip":
                TipData tip = new TipData();
                tip.parse(json);
                return tip;
            case "info":
                InfoData info = new InfoData();
                info.parse(json);
                return info;
            case "bubble":
                BubbleInfo bubble = new BubbleInfo();
                bubble.parse(json);
                return bubble;
            case "visitor":
                VisitorData visitor = new VisitorData();
                visitor.parse(json);
                return visitor;
            case "aga":
                AgaPopupData aga = new AgaPopupData();
                aga.parse(json);
                return aga;
            case "login_tip":
                LoginTipData loginTip = new LoginTipData();
                loginTip.parse(json);
                return loginTip;
            case "fv":
                FvPopupData fv = new FvPopupData();
                fv.parse(json);
                return fv;
            case "fv_bubble":
                FvBubbleData fvBubble = new FvBubbleData();
                fvBubble.parse(json);
                return fvBubble;
            case "narrative":
                FvNarrative narrative = new FvNarrative();
                narrative.parse(json);
                return narrative;
            default:
                return null;
        }
    }

    /**
     * The checks go on: the next one comes after the interval the last one said, unless a popup is
     * up.
     */
    public void start() {
        handler.removeCallbacks(nextCheck);
        if (interval > 0 && !dialogShowing) {
            handler.postDelayed(nextCheck, interval * 1000L);
        }
    }

    /**
     * No more checks (the player signed out or the game ends).
     */
    public void stop() {
        handler.removeCallbacks(nextCheck);
        dialogShowing = false;
    }

    /**
     * While a popup is up, no check runs.
     */
    public void setDialogShowing(boolean showing) {
        dialogShowing = showing;
        if (showing) {
            handler.removeCallbacks(nextCheck);
        }
    }

    /**
     * The player's real name was checked: the real-name popup is gone, and the checks go on for
     * the player's new state.
     */
    public void notifyUserChanged() {
        setDialogShowing(false);
        start();
    }
}
