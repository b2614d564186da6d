/*
 * Checks for an upgrade in the background by hashing the installed APK and passing it to
 * UpgradeChecker, along with a temp directory for any download. onPreExecute and onPostExecute
 * forward the start and the result to the progress listener on the main thread.
 */
package cn.m4399.operate.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import cn.m4399.operate.FileHasher;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;

import java.io.File;

class UpgradeSourceTask extends AsyncTask<Void, Void, AlResult<UpgradeModel>> {

    private final UpgradeProgress<UpgradeInfo> progress;

    UpgradeSourceTask(UpgradeProgress<UpgradeInfo> progress) {
        this.progress = progress;
    }

    private String getSourcePath() {
        ApplicationInfo info = AppUtils.getApplicationInfo();
        return info != null ? info.sourceDir : null;
    }

    /**
     * Prefers the external files dir when storage is mounted and free space exceeds 1.5 times the
     * installed APK's size. Otherwise it uses the internal cache dir, which it creates here.
     */
    private String prepareTempDir(String source) {
        final String appKey = AppContext.config().appKey;

        Context context = AppContext.context();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // External app dir: /sdcard/Android/data/{package name}/files
            File externalDir = context.getExternalFilesDir(null);
            // Shifting by 20 gives whole megabytes, truncated: 30,000,000 bytes becomes 28.
            long sizeMB = new File(source).length() >> 20;
            if (externalDir != null && externalDir.exists()) {
                StatFs stat = new StatFs(externalDir.getPath());
                // Gives free space in megabytes without multiplying the full values: 2,097,152
                // blocks of 4,096 bytes gives 2,048 × 4 = 8,192.
                long available = (stat.getAvailableBlocks() >> 10) * (stat.getBlockSize() >> 10);
                // A 28 MB APK needs more than 42 MB free.
                if (available > 1.5 * sizeMB) {
                    return externalDir.getAbsolutePath() + File.separator + appKey;
                }
            }
        }

        String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator + appKey;
        FileUtils.createDirectory(cacheDir, new String[0]);
        FileUtils.makeAccessible(cacheDir);
        return cacheDir;
    }

    @Override
    protected AlResult<UpgradeModel> doInBackground(Void... params) {
        String sourcePath = getSourcePath();
        // Without an installed APK path nothing can be hashed, so the check ends with code 3.
        if (sourcePath == null) {
            return new AlResult<>(3, false, ResUtils.stringId("m4399_ope_upd_check_source_error"));
        }

        String destDir = prepareTempDir(sourcePath);

        return UpgradeChecker.requestUpgrade(sourcePath, FileHasher.hash(new File(sourcePath)), destDir);
    }

    @Override
    protected void onPostExecute(AlResult<UpgradeModel> result) {
        progress.onFinished(result.code(), result.message(), result.data());
    }

    @Override
    protected void onPreExecute() {
        progress.onStart();
    }
}
