/*
 * Holds the result of an upgrade check. It is filled by parse from the server JSON and then
 * stamped with the request's code and message. prepareFiles decides whether the upgrade is a full
 * apk or a patch and which local file will be installed. To do that it checks existing downloads
 * and writes the target digest to a meta file in the download dir, so later calls can tell whether
 * files left there belong to the same target. The mark methods update the local-file flags and
 * path as the download and merge steps finish.
 */
package cn.m4399.operate.upgrade;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.m4399.operate.FileHasher;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.File;

import org.json.JSONObject;

/**
 * Upgrade check result, parsed from the response JSON and combined with
 * the code and message of an <code>AlResult</code>.
 */
public class UpgradeModel extends UpgradeInfo implements ResponseParser {
    @Override
    public String toString() {
        return "UpgradeModel{" + "code=" + code + ", gameBoxUpgrade='" +
                gameBoxUpgrade + "', gameBoxButtonVisibility=" + gameBoxButtonVisibility + ", url='" + url +
                '\'' + ", message='" + message + '\'' + ", id='" + id + '\'' +
                ", dateline=" + dateline + ", upgradeMsg='" + upgradeMsg + '\'' +
                ", isCompel=" + isCompel + ", apkPackage='" + apkPackage + '\'' +
                ", versionName='" + versionName + '\'' + ", versionCode=" +
                versionCode + ", apkMd5='" + apkMd5 + '\'' + ", apkSize=" + apkSize +
                ", apkSizeByte=" + apkSizeByte + ", apkUrl='" + apkUrl + '\'' +
                ", patchMd5='" + patchMd5 + '\'' + ", patchUrl='" + patchUrl + '\'' +
                ", patchSize=" + patchSize + ", sourceDir='" + sourceDir + '\'' +
                ", sourceMd5='" + sourceMd5 + '\'' + ", downloadDir='" + downloadDir +
                '\'' + ", haveLocalApk=" + haveLocalApk + ", haveLocalPatch=" +
                haveLocalPatch + ", tempFilePath='" + tempFilePath + '\'' + ", upgradeType=" +
                upgradeType + '}';
    }

    public UpgradeModel setCode(int code) {
        this.code = code;
        return this;
    }

    public UpgradeModel setMessage(String msg) {
        this.message = msg;
        return this;
    }

    public UpgradeModel setResult(AlResult<?> result) {
        this.code = result.code();
        this.message = result.message();
        return this;
    }

    public UpgradeModel setSourceDir(String dir) {
        this.sourceDir = dir;
        return this;
    }

    public UpgradeModel setSourceMd5(String md5) {
        this.sourceMd5 = md5;
        return this;
    }

    /**
     * Files in the dir are named after apkPackage with the suffixes .apk, .apk.patch and .meta, so
     * apkPackage must already be parsed.
     */
    void prepareFiles(String downloadDir) {
        this.downloadDir = downloadDir;

        String sep = File.separator;
        String apkFilePath = downloadDir + sep + apkPackage + ".apk";
        String patchFilePath = downloadDir + sep + apkPackage + ".apk.patch";

        // A verified apk skips the meta file entirely, and the patch file is left untouched.
        if (haveLocalApk = checkLocalApk(apkFilePath)) {
            // Apk: Use it directly.
            upgradeType = 0;
            tempFilePath = apkFilePath;
        } else {
            // The meta file holds the digest of the last target prepared in this dir.
            String md5Saved = FileUtils.readText(getMetaFilePath());
            // Patch: Use it to merge.
            // Apk: Download it.
            String md5ToSave;
            if (!TextUtils.isEmpty(patchUrl)) {
                // Have patch.
                upgradeType = 1;
                // The patch is checked before any deletion, and the apk is removed because patch
                // mode installs from the merged result.
                haveLocalPatch = FileHasher.md5Matches(patchFilePath, patchMd5);
                // Remove the useless apk file.
                FileUtils.delete(apkFilePath);
                // Store the patch file path to install.
                tempFilePath = patchFilePath;

                // When the saved digest matches, the existing patch file and the meta file are
                // kept.
                if (patchMd5.equals(md5Saved)) {
                    return;
                }

                // A different target means the old patch file cannot be reused, so it is removed
                // and the new digest is recorded.
                FileUtils.delete(patchFilePath);
                md5ToSave = patchMd5;
            } else {
                upgradeType = 0;
                // Store the apk file path to install.
                FileUtils.delete(patchFilePath);
                tempFilePath = apkFilePath;

                // The same digest means the apk file on disk is kept as it is.
                if (apkMd5.equals(md5Saved)) {
                    return;
                }

                FileUtils.delete(apkFilePath);
                md5ToSave = apkMd5;
            }

            // Reached only when the target changed; the next call then finds a match and keeps the
            // files.
            FileUtils.writeText(
                    getMetaFilePath(), md5ToSave);
        }
    }

    boolean hasLocalApk() {
        return haveLocalApk;
    }

    boolean hasLocalPatch() {
        return haveLocalPatch;
    }

    /**
     * A file counts only if it exists, PackageManager can read it as an archive, its version code
     * equals the offered one and its MD5 matches apkMd5.
     */
    boolean checkLocalApk(String apkFile) {
        File apk = new File(apkFile);
        if (apk.exists()) {
            PackageManager pm =
                    AppContext.context().getPackageManager();
            PackageInfo packageInfo =
                    pm.getPackageArchiveInfo(apkFile, 0);
            return packageInfo != null && packageInfo.versionCode ==
                    versionCode && FileHasher.md5Matches(apk.getAbsolutePath(), apkMd5);
        }

        return false;
    }

    String getMetaFilePath() {
        return downloadDir + File.separator + apkPackage + ".meta";
    }

    // Marks the patch or the apk, by upgrade type, as present locally.
    void markDownloaded() {
        // Type 1 is patch mode, and any other value is treated as an apk download.
        if (upgradeType == 1) {
            haveLocalPatch = true;
        } else {
            haveLocalApk = true;
        }
    }

    // The apk now lies in the download dir.
    void markApkMerged() {
        // After merging, the install target moves from the patch file to the apk path in the
        // download dir.
        haveLocalApk = true;
        tempFilePath = downloadDir + File.separator + apkPackage + ".apk";
    }

    String getSourceDir() {
        return sourceDir;
    }

    boolean isGameBoxOnlyUpgrade() {
        // True only when the server restricts the upgrade to the game box and the game box is not
        // available.
        return gameBoxUpgrade && !ActivityUtils.isGameBoxAvailable();
    }

    boolean isNotGameBoxOnly() {
        return !gameBoxUpgrade;
    }

    public boolean isOk() {
        return code == 200;
    }

    public boolean isPatchMode() {
        return upgradeType == 1;
    }

    boolean isGameBoxButtonShown() {
        // Needs both the server's game-box-only flag and an available game box.
        return gameBoxUpgrade && ActivityUtils.isGameBoxAvailable();
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject response) {
        // Builds a ResponseChecker that expects 200 under code and requires a result entry.
        return new ResponseChecker().expect(Integer.valueOf(200),
                "code").require("result").check(response);
    }

    @Override
    public void parse(JSONObject response) {
        id = response.optString("id");
        versionName = response.optString("version");
        versionCode = response.optInt("versioncode");
        // The server sends seconds, which become milliseconds for Date. For example, 1,600,000,000
        // becomes 1,600,000,000,000.
        dateline = response.optLong("dateline") * 1000;
        // A missing is_compel falls back to "1", so the upgrade counts as compulsory unless the
        // server says otherwise.
        isCompel = "1".equals(response.optString("is_compel", "1"));
        upgradeMsg = response.optString("applog");
        apkPackage = response.optString("packag");
        apkMd5 = response.optString("md5_file");
        apkSize = response.optString("size");
        apkSizeByte = response.optLong("size_byte");
        apkUrl = response.optString("downurl");
        patchUrl = response.optString("patch");
        patchSize = response.optString("patchSize");
        patchSizeByte = response.optLong("patchSizeByte");
        patchMd5 = response.optString("patchMd5");

        JSONObject gameBoxConfig = response.optJSONObject("config");
        // Without a config object the game box fields keep their defaults.
        if (gameBoxConfig == null) {
            return;
        }

        url = gameBoxConfig.optString("alt_url");
        gameBoxUpgrade = gameBoxConfig.optInt("game_box_only", 0) == 1;
        gameBoxButtonVisibility = gameBoxConfig.optInt("game_box_show", 0) == 1;
    }
}
