/*
 * Lets the dialog manager ask for the next popup to be shown and report that the player left the
 * popups. Each call carries all of the answer's popups by key. AntiManager implements this and
 * passes it to AntiDialogManager.
 */
package cn.m4399.operate.antiaddiction.anti;

import cn.m4399.operate.AgaPopupData;
import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.InfoData;
import cn.m4399.operate.LoginTipData;

import java.util.Map;

/**
 * Shows the anti-addiction popups the dialog manager hands on, each with the server's popups by
 * key (map), and hears when the player leaves them.
 */
interface AntiListener {
    void onInfo(InfoData data, Map<String, Object> map);

    void onBubble(BubbleInfo data, Map<String, Object> map);

    void onAgaPopup(AgaPopupData data, Map<String, Object> map);

    void onLoginTip(LoginTipData data, Map<String, Object> map);

    /**
     * The player left the popups (exit_popup, fv_exit_popup): the game goes on.
     */
    void onExit(Map<String, Object> map);
}
