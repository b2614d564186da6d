/*
 * Holds the privacy line's text style from its layout tag and builds the privacy sentence and link
 * list from a PrivacyGroup. applyPrivacyItems must run before the name, URL and color getters,
 * because it fills the list, the text and the operator and link colors. When the group gave no
 * color, the getters return the tag color.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.PrivacyGroup;
import cn.m4399.operate.support.ResUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PrivacyTextAttr extends AttrParser {
    /**
     * Used as a "no color set" marker, so the getters know when to return tagColor instead.
     */
    private static final int transparentColor = android.R.color.transparent;
    /**
     * Only LinkPrivacy items, in group order. The operator item is excluded. Each call appends to
     * the list.
     */
    private final List<PrivacyGroup.LinkPrivacy> privacyPairs = new ArrayList<>();
    String text;
    int textSize;
    int textColor;
    private int opColor = transparentColor;
    private int tagColor;
    private int apColor = transparentColor;

    public void applyPrivacyItems(PrivacyGroup group) {
        PrivacyGroup.Privacy[] privacies = group.getPrivacies();
        String[] names = new String[privacies.length];
        for (int i = 0; i < privacies.length; i++) {
            PrivacyGroup.Privacy p = privacies[i];
            boolean isOpPrivacy = p instanceof PrivacyGroup.OperatorPrivacy;
            // The operator item is named in the sentence by a fixed placeholder instead of its own
            // name.
            names[i] = isOpPrivacy ? "$$运营商条款$$" : p.getName();

            if (isOpPrivacy) {
                // With several items of a kind, the last one's link resource id wins.
                opColor = p.getLinkResId();
            } else if (p instanceof PrivacyGroup.LinkPrivacy) {
                apColor = p.getLinkResId();

                // Push into list.
                privacyPairs.add((PrivacyGroup.LinkPrivacy) p);
            }
        }

        text = group.getTitle() != null
                ? String.format(group.getTitle(), names)
                : ResUtils.format(group.getType(), names);
    }

    @Override
    void applyAttribute(String name, String value, int resourceId) {
        if ("textColor".equals(name)) {
            // Defaults to 0x66000000 when unreadable.
            textColor = parseColor(value, 0x66000000);
        } else if ("textSize".equals(name)) {
            textSize = parseSp(value, 12);
        } else if ("tag".equals(name)) {
            // The "tag" attribute is read as a color, defaulting to 0xff0090ff when unreadable.
            tagColor = parseColor(value, 0xff0090ff);
        }
    }

    @Override
    boolean matchesId(int id) {
        return ResUtils.id("ct_auth_privacy_text") == id;
    }

    int getApColor() {
        return apColor == transparentColor ? tagColor : apColor;
    }

    String getPrivacyName(int index) {
        // Any index outside the list, negative included, gives "".
        if (index > -1 && index < privacyPairs.size()) {
            return privacyPairs.get(index).getName();
        }
        return "";
    }

    int getOpColor() {
        return opColor == transparentColor ? tagColor : opColor;
    }

    String getPrivacyUrl(int index) {
        if (index > -1 && index < privacyPairs.size()) {
            return privacyPairs.get(index).getUrl();
        }
        return "";
    }

    @Override
    public String toString() {
        return "CmPrivacyAttr{" + "text='" + text + '\'' + ", textSize=" +
                textSize + ", textColor=" + textColor + ", opColor=" + opColor +
                ", tagColor=" + tagColor + ", apColor=" + apColor +
                ", privacyPairs=" + Arrays.toString(privacyPairs.toArray()) + '}';
    }
}
