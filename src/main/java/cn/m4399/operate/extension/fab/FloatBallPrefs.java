/*
 * Keeps float-ball flags for each user in Preferences. Every key ends with the current user's uid,
 * read at call time, so each account has its own state. The check methods read a flag and flip it
 * in one call, so each reports "first time" just once per user, and prompts once per popup title
 * as well.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.provider.ActivityTracker;

public class FloatBallPrefs {

    private static final String KEY_FIRST_CREATE_BALL = "key_first_create_ball";
    private static final String KEY_HAS_PROMPT_NOTICE = "key_has_prompt_notice";
    private static final String KEY_CLICKED_BALL = "key_has_clicked_ball";
    private static final String KEY_CLICK_NEW_MSG = "key_has_click_new_msg";

    private String firstCreateKey() {
        return KEY_FIRST_CREATE_BALL + "_" + getUserHelper().getUser().uid;
    }

    private String clickedBallKey() {
        return KEY_CLICKED_BALL + "_" + getUserHelper().getUser().uid;
    }

    private String promptNoticeKey(String popTitle) {
        return KEY_HAS_PROMPT_NOTICE + "_" + getUserHelper().getUser().uid + "_" + popTitle;
    }

    private String clickNewMsgKey() {
        return KEY_CLICK_NEW_MSG + "_" + getUserHelper().getUser().uid;
    }

    private ActivityTracker getUserHelper() {
        return ActivityTracker.getInstance();
    }

    /**
     * True only if the stored title equals popTitle; with nothing stored the result is false.
     * popTitle must not be null, because equals is called on it.
     */
    public boolean hasClickedNewMsg(String popTitle) {
        return popTitle.equals(Preferences.getString(clickNewMsgKey(), null));
    }

    /**
     * Returns the earlier value and marks the prompt shown: false on the first call for this user
     * and title, true on every call after that.
     */
    boolean checkAndMarkPrompt(String popTitle) {
        boolean prompted = Preferences.getBoolean(promptNoticeKey(popTitle), false);
        if (!prompted) {
            Preferences.putBoolean2(promptNoticeKey(popTitle), true);
        }
        return prompted;
    }

    /**
     * The flag defaults to true and is set to false on the first call, so only the first call for
     * a user returns true.
     */
    boolean checkFirstCreate() {
        boolean firstCreated = Preferences.getBoolean(firstCreateKey(), true);
        if (firstCreated) {
            Preferences.putBoolean2(firstCreateKey(), false);
        }
        return firstCreated;
    }

    void saveClickNewMsg(String popName) {
        Preferences.putString2(clickNewMsgKey(), popName);
    }

    /**
     * Stays true until markBallClicked stores the clicked flag for the current uid.
     */
    boolean isFirstClick() {
        return !Preferences.getBoolean(clickedBallKey(), false);
    }

    void markBallClicked() {
        Preferences.putBoolean2(clickedBallKey(), true);
    }
}
