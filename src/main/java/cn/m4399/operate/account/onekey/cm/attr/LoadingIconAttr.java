/*
 * Reads the loading icon resource from the src attribute of the tag with id
 * ct_account_login_loading, falling back to a built-in drawable.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.support.ResUtils;

class LoadingIconAttr extends AttrParser {
    int iconRes;

    @Override
    void applyAttribute(String name, String value, int resourceId) {
        if ("src".equals(name)) {
            iconRes = resourceId;
        }

        // Checked after every attribute, so a literal src (resource 0) or an absent src ends on
        // the fallback. A tag with no attributes leaves the value 0.
        if (iconRes == 0) {
            iconRes = ResUtils.drawableId("ct_account_login_loading_icon");
        }
    }

    @Override
    boolean matchesId(int id) {
        return ResUtils.id("ct_account_login_loading") == id;
    }
}
