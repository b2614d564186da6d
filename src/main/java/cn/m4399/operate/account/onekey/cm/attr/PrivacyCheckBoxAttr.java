/*
 * Reads the privacy checkbox size and its checked and unchecked drawable names from the checkbox
 * tag and the selector its button attribute points to.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.support.ResUtils;

final class PrivacyCheckBoxAttr extends AttrParser {
    int width;
    int height;
    String imgUnchecked;
    String imgChecked;

    @Override
    void applyAttribute(String name, String value, int resourceId) {
        if ("layout_width".equals(name)) {
            // Width and height each default to 14 when the value can't be read as dip or an @
            // reference.
            width = parseDip(value, 14);
        } else if ("layout_height".equals(name)) {
            height = parseDip(value, 14);
        } else if ("button".equals(name)) {
            // A literal button value has resource id 0, so the selector load fails and both names
            // take the defaults.
            CheckBoxDrawables box = new CheckBoxDrawables();
            box.loadCheckboxDrawables(resourceId,
                    "ct_account_auth_privacy_uncheck",
                    "ct_account_auth_privacy_checked");
            imgUnchecked = box.uncheckedDrawable;
            imgChecked = box.checkedDrawable;
        }
    }

    @Override
    boolean matchesId(int id) {
        return ResUtils.id("ct_auth_privacy_checkbox") == id;
    }

    @Override
    public String toString() {
        return "PrivacyCheckBox{" + "width=" + width + ", height=" + height +
                ", imgUnchecked='" + imgUnchecked + '\'' + ", imgChecked='" +
                imgChecked + '\'' + '}';
    }
}
