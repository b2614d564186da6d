/*
 * Reads the phone number's text size and color from its layout tag. The top margin is fixed rather
 * than read from the layout.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.support.ResUtils;

final class PhoneAttr extends AttrParser {
    // A quarter of the screen height.
    final int marginTop = screenHeightDp >> 2;
    int textSize;
    int textColor;

    @Override
    void applyAttribute(String name, String value, int resourceId) {
        if ("textSize".equals(name)) {
            // Defaults to 20 when the value is not sp or an @ reference.
            textSize = parseSp(value, 20);

        } else if ("textColor".equals(name)) {
            // A bad color falls back to 0xff000000. A missing textColor attribute leaves 0.
            textColor = parseColor(value, 0xff000000);
        }
    }

    @Override
    public boolean matchesId(int id) {
        return ResUtils.id("ct_account_insensitive_phone") == id;
    }

    @Override
    public String toString() {
        return "$classname{" + "textSize=" + textSize + ", textColor=" +
                textColor + ", marginTop=" + marginTop + '}';
    }
}
