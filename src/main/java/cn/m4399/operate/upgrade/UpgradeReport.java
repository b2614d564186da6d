package cn.m4399.operate.upgrade;

import cn.m4399.operate.DujiaStatKeys;
import cn.m4399.operate.provider.ActivityTracker;

/**
 * Stat marks; every public report except reportInsideInstall also sends the general game mark
 * first.
 */
public class UpgradeReport {
    static final int YXH_ACTION = 0;

    static final int YXH_LABEL = 1;

    static final int YXH_WAP_URL_NULL = 2;

    /**
     * Reports a game centre mark for the given key.
     *
     * @param key view label.
     */
    public static void reportYxhClick(int key) {
        reportGameClick();

        // The enabled flag is checked separately here after reportGameClick has already checked
        // it. Unknown keys send nothing beyond the game mark.
        if (!isStatsEnabled()) {
            return;
        }

        String keyName;
        switch (key) {
            case YXH_ACTION:
                keyName = "dujia-update-yxh-action";
                break;
            case YXH_LABEL:
                keyName = "dujia-update-yxh-label";
                break;
            case YXH_WAP_URL_NULL:
                keyName = "dujia-update-yxh-wap_url_null";
                break;
            default:
                return;
        }

        DujiaStatKeys.reportMark(keyName);
    }

    private static boolean isStatsEnabled() {
        return ActivityTracker.getInstance().config().dujiaStat.enabled;
    }

    /**
     * Reports the inside-download mark.
     */
    public static void reportInsideDownload() {
        reportGameClick();

        if (!isStatsEnabled()) {
            return;
        }
        DujiaStatKeys.reportMark("dujia-update-inside-download");
    }

    /**
     * Reports the inside-install mark.
     */
    public static void reportInsideInstall() {
        if (!isStatsEnabled()) {
            return;
        }

        DujiaStatKeys.reportMark("dujia-update-inside-install");
    }

    /**
     * Reports the wap mark.
     */
    public static void reportWapClick() {
        reportGameClick();

        if (!isStatsEnabled()) {
            return;
        }
        DujiaStatKeys.reportMark("dujia-update-wap");
    }

    //--------------------------PRIVATE APIS-------------------------------

    /**
     * Reports the game mark.
     * <p/>
     * <I>Note: This API only implies the calling API happens.</I>
     */
    private static void reportGameClick() {
        if (!isStatsEnabled()) {
            return;
        }
        DujiaStatKeys.reportMark("dujia-update-game");
    }
}
