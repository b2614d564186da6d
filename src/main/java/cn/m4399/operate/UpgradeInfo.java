/*
 * Carries one upgrade offer as plain protected fields, filled by subclasses or same-package code
 * and read through getters. The server's fields come first, then the local state that decides
 * whether the full apk or a patch is fetched; upgradeType picks which size counts.
 */
package cn.m4399.operate;

/**
 * A game upgrade as the server offers it: the new version, its full apk and, when the installed
 * apk is known to the server, a patch against it; plus where the files are kept on this device.
 * Sizes ending in Byte are in bytes; dateline is in milliseconds.
 */
public class UpgradeInfo {
    /**
     * The server's result code and message for this offer.
     */
    protected int code;
    protected String message;

    protected String id;
    protected String versionName;
    protected int versionCode;
    protected long dateline;
    protected String upgradeMsg;
    protected boolean isCompel;

    protected String apkPackage;
    protected String apkMd5;
    /**
     * The size as text, separate from the numeric apkSizeByte that upgradeSize uses.
     */
    protected String apkSize;
    protected long apkSizeByte;
    protected String apkUrl;

    protected String patchUrl;
    protected String patchSize;
    protected long patchSizeByte;
    protected String patchMd5;

    /** The web page to upgrade from when the game box is not there. */
    protected String url;
    protected boolean gameBoxUpgrade;
    protected boolean gameBoxButtonVisibility;

    /** The installed apk and its md5. */
    protected String sourceDir;
    protected String sourceMd5;
    protected String downloadDir;
    protected boolean haveLocalApk;
    protected boolean haveLocalPatch;
    /** The file to download into and to install from: the apk or the patch. */
    protected String tempFilePath;
    /** 0: the full apk, 1: a patch. */
    protected int upgradeType;

    public String apkVersionName() {
        return versionName;
    }

    public boolean isCompel() {
        return isCompel;
    }

    public long apkSizeByte() {
        return apkSizeByte;
    }

    public long patchSizeByte() {
        return patchSizeByte;
    }

    /**
     * The bytes to download: the patch's in patch mode, else the apk's.
     */
    public long upgradeSize() {
        // Any type other than 1 counts as the full apk. With a 30,000,000-byte apk and a
        // 2,000,000-byte patch, type 1 gives 2,000,000 and type 0 gives 30,000,000.
        return upgradeType == 1 ? patchSizeByte : apkSizeByte;
    }

    public String upgradeMsg() {
        return upgradeMsg;
    }

    public long dateline() {
        return dateline;
    }

    public String apkUrl() {
        return apkUrl;
    }

    public String patchUrl() {
        return patchUrl;
    }

    public String apkMd5() {
        return apkMd5;
    }

    public String patchMd5() {
        return patchMd5;
    }

    /**
     * Returns the url field, the web upgrade page, under another name.
     */
    public String wapUrl() {
        return url;
    }

    public boolean gameBoxUpgrade() {
        return gameBoxUpgrade;
    }

    public boolean gameBoxButtonVisibility() {
        return gameBoxButtonVisibility;
    }

    public String tempFilePath() {
        return tempFilePath;
    }
}
