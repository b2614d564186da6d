/*
 * Reads height, margins and background for the login button tag. Sizes are in dp, and the top
 * margin is measured from a quarter of screen height.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.support.ResUtils;

class LoginButtonAttr extends AttrParser {
    int height;
    int marginTop;
    int marginLeft;
    int marginRight;
    String background;

    @Override
    void applyAttribute(String name, String value, int resourceId) {
        if ("layout_height".equals(name)) {
            // Defaults to 42 when the value is neither a dip nor an @ reference, or fails to
            // parse.
            height = parseDip(value, 42);
        } else if ("background".equals(name)) {
            background = getResourceName(resourceId, "ct_account_auth_login_btn_selector");
        } else if ("layout_marginTop".equals(name)) {
            // Measured from the phone number, which sits at a quarter of the screen height.
            int margin = parseDip(value, ResUtils.dimension(
                    ResUtils.dimenId("ct_margin_top_app_logo")));
            // For example, on a 640 dp screen with margin 20: 20 + 160 + 48 = 228.
            marginTop = margin + (screenHeightDp >> 2) + 24 * 2;

        } else if ("layout_marginLeft".equals(name)) {
            marginLeft = parseDip(value, 20);

        } else if ("layout_marginRight".equals(name)) {
            marginRight = parseDip(value, 20);
        }

        if (marginTop == 0) {
            // Runs after every attribute, so the margin holds this default until an explicit
            // layout_marginTop arrives. On a 640 dp screen that is 160 + 84 = 244.
            marginTop = (screenHeightDp >> 2) + 84;
        }
    }

    @Override
    public boolean matchesId(int id) {
        return ResUtils.id("ct_account_login_btn") == id;
    }

    @Override
    public String toString() {
        return "$classname{" + "height=" + height + ", marginTop=" + marginTop +
                ", marginLeft=" + marginLeft + ", marginRight=" + marginRight +
                ", background='" + background + '\'' + '}';
    }
}
