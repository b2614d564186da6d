/*
 * Reads the login label's margins, text, size and color from its layout tag. Attributes the tag
 * lacks leave their fields at 0 or null.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.support.ResUtils;

final class LoginTextAttr extends AttrParser {
    int marginLeft;
    int marginRight;
    String text;
    int textSize;
    int textColor;

    @Override
    void applyAttribute(String name, String value, int resourceId) {
        if ("layout_marginLeft".equals(name)) {
            // Defaults to 10 on each side. AuthViewBuilder adds these margins to the button
            // margins.
            marginLeft = parseDip(value, 10);

        } else if ("layout_marginRight".equals(name)) {
            marginRight = parseDip(value, 10);

        } else if ("text".equals(name)) {
            // "@id" loads a string resource. A failure falls back to the built-in one-tap label
            // string.
            text = parseText(value, ResUtils.stringId("ct_account_label_login_one_tap"));

        } else if ("textSize".equals(name)) {
            textSize = parseSp(value, 16);

        } else if ("textColor".equals(name)) {
            // A bad color falls back to 0xffffffff. A missing textColor attribute leaves 0.
            textColor = parseColor(value, 0xffffffff);
        }
    }

    @Override
    public boolean matchesId(int as) {
        return ResUtils.id("ct_account_login_text") == as;
    }

    @Override
    public String toString() {
        return "$classname{" + ", marginLeft=" + marginLeft + ", marginRight=" +
                marginRight + ", text='" + text + '\'' + ", textColor=" + textColor + '}';
    }
}
