/*
 * Collects the auth page's settings through chained setters, each returning this, and gives them
 * to the page through getters. Layout ids are looked up by name through ResUtils on each call. The
 * privacy box state, auto-finish and layouts are fixed; only the title, privacy group, extra
 * buttons and params vary.
 */
package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.ResUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * How the operator's auth page looks and what it offers: its layout, the privacy terms the player
 * agrees to, and extra buttons with their clicks. By default only the operator's terms are shown.
 */
public class LoginOptions {
    private String title;
    private PrivacyGroup privacy = new PrivacyGroup(
            ResUtils.stringId("m4399_login_account_privacy_basic"),
            new PrivacyGroup.OperatorPrivacy(ResUtils.colorId("m4399_ope_color_666666")));
    /**
     * An empty array by default, so getClickListener returns an empty array rather than null until
     * setExtraButtons is called.
     */
    private ExtraButton[] extraButtons = new ExtraButton[0];
    /**
     * getParams returns this map itself, so callers add their fields to it directly.
     */
    private final Map<String, String> params = new HashMap<>();

    public LoginOptions setTitle(String title) {
        this.title = title;
        return this;
    }

    public LoginOptions setPrivacy(PrivacyGroup privacy) {
        this.privacy = privacy;
        return this;
    }

    public LoginOptions setExtraButtons(ExtraButton[] extraButtons) {
        // The array is kept as given; passing null makes getClickListener return null.
        this.extraButtons = extraButtons;
        return this;
    }

    public PrivacyGroup getPrivacyGroup() {
        return privacy;
    }

    /**
     * The auth page's layout; its ct_account_extend_view_container holds the extra buttons.
     */
    public int getAuthLayout() {
        return ResUtils.layoutId("ct_account_auth_activity");
    }

    public int getTitleLayout() {
        return ResUtils.layoutId("umcsdk_title_layout");
    }

    /**
     * The player ticks the privacy box himself.
     */
    public boolean isPrivacyChecked() {
        return false;
    }

    /**
     * The auth page is closed after a failed auth.
     */
    public boolean isAutoFinish() {
        return true;
    }

    public ExtraButton[] getClickListener() {
        return extraButtons;
    }

    /**
     * Extra fields sent with the token exchange.
     */
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * A view of the auth page's extra container, by id, and what its click does.
     */
    public static class ExtraButton {
        /**
         * Both fields are fixed at construction.
         */
        public final int viewId;
        public final View.OnClickListener listener;

        public ExtraButton(int viewId, View.OnClickListener listener) {
            this.viewId = viewId;
            this.listener = listener;
        }
    }
}
