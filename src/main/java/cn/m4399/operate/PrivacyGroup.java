/*
 * Groups privacy entries under either a title or a resource id, and checks that a non-empty group
 * includes the operator privacy. The entries form a small hierarchy: Privacy holds a name and a
 * link resource value, LinkPrivacy adds a URL, and OperatorPrivacy works out its name and URL from
 * MNC.current() on each call instead of storing them.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.ResUtils;

public class PrivacyGroup {
    private String title;
    private int type;
    /**
     * Starts as an empty array, so a null varargs argument leaves the group empty rather than null
     * and getPrivacies never returns null.
     */
    private Privacy[] privacies = new Privacy[0];

    public PrivacyGroup(String title, Privacy... privacies) {
        this.title = title;
        if (null != privacies) {
            this.privacies = privacies;
        }
    }

    /**
     * In this form the int is stored as type and title stays null.
     */
    public PrivacyGroup(int groupNameResId, Privacy... privacies) {
        this.type = groupNameResId;
        if (null != privacies) {
            this.privacies = privacies;
        }
    }

    /**
     * A zero id is returned as 0 without any resource lookup.
     */
    private static int resolveString(int resId) {
        if (resId == 0) {
            return 0;
        }
        return ResUtils.getColor(resId);
    }

    private static String formatString(int resId, Object... args) {
        return ResUtils.format(resId, args);
    }

    public Privacy[] getPrivacies() {
        return privacies;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Check if the contain the operator privacy inside.
     *
     * @return The resource id if failed, otherwise 0.
     */
    public final int validate() {
        // An empty group passes with 0. Otherwise the first OperatorPrivacy found ends the scan
        // with 0, and a group without one returns the error string id. A LinkPrivacy that is not
        // an OperatorPrivacy does not count.
        if (privacies.length != 0) {
            // check if contains the operator privacy
            for (Privacy privacy : this.privacies) {
                boolean isOperatorDiffer = privacy instanceof OperatorPrivacy;
                if (isOperatorDiffer) {
                    return 0;
                }
            }
            return ResUtils.stringId("m4399_login_error_no_operator_privacy");
        }
        return 0;
    }

    public static class Privacy {
        protected final String name;
        protected final int resId;

        public Privacy(String name, int linkResId) {
            this.name = name;
            this.resId = linkResId;
        }

        public Privacy(int nameResId, int linkResId) {
            this.name = formatString(nameResId);
            this.resId = resolveString(linkResId);
        }

        public int getLinkResId() {
            return resId;
        }

        public String getName() {
            return name;
        }
    }

    public static class OperatorPrivacy extends LinkPrivacy {
        public OperatorPrivacy(int linkResId) {
            // Name and URL are passed as empty strings because both getters below are overridden
            // to work them out on each call.
            super("", resolveString(linkResId), "");
        }

        @Override
        public String getName() {
            return formatString(ResUtils.stringId("ct_account_fmt_link_privacy_span"),
                    formatString(MNC.current().displayName()));
        }

        @Override
        public String getUrl() {
            return formatString(MNC.current().privacyProtocol());
        }
    }

    public static class LinkPrivacy extends Privacy {
        protected final String url;

        public LinkPrivacy(String name, int linkResId, String url) {
            super(name, linkResId);
            this.url = url;
        }

        public LinkPrivacy(int nameResId, int linkResId, int urlResId) {
            super(nameResId, linkResId);
            this.url = formatString(urlResId);
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "Privacy{" +
                    "name='" + name + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }
}
