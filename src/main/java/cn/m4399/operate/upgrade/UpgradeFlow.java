/*
 * Entry points for the upgrade path: check the installed app against the server, fetch a plan,
 * show its dialog, download the patch or full APK, and install it. Downloads always write to the
 * model's temp file. installUpgrade then installs a local APK or merges a local patch through
 * TaskMerge, marking the model as it goes. Results reach the caller through UpgradeProgress as a
 * code, a message and data.
 */
package cn.m4399.operate.upgrade;

import android.content.DialogInterface;
import android.os.AsyncTask;

import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DownloadCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;

import java.io.File;

public class UpgradeFlow {

    /**
     * A float, so byte counts divide into fractional megabytes instead of truncating.
     */
    static final float BYTES_PER_MB = 1024 * 1024f;

    public static void checkUpgrade(UpgradeProgress<UpgradeInfo> progress) {
        new UpgradeSourceTask(progress).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchUpgradePlan(ResultCallback<UpgradeModel> callback) {
        new UpgradeChecker().checkUpgrade(callback);
    }

    public static void showUpgradeDialog(UpgradeModel model, DialogInterface.OnDismissListener dismissListener) {
        UpgradeDialogs.show(model, dismissListener);
    }

    public static void downloadUpgrade(final UpgradeModel model, final UpgradeProgress<Void> progress) {
        UpgradeReport.reportInsideDownload();
        String unified = model.tempFilePath();
        AsyncTask<String, Long, AlResult<Void>> download = new DownloadTask(new DownloadCallback<Void>() {

            @Override
            public void onStart() {
                progress.onStart();
            }

            @Override
            public void onProgress(long... values) {
                progress.onProgress(values);
            }

            @Override
            public void onResult(AlResult<Void> result) {
                int code = result.code();
                // Codes 0 and -1 both mean the file is in place. Any other code leaves the model's
                // download state unchanged. It is marked before the caller hears, so that the
                // caller can install at once.
                if (code == 0 || code == -1) {
                    model.markDownloaded();
                }
                progress.onFinished(code, result.message(), result.data());
            }
        });
        // The target file is created before the download starts; if that fails, the caller gets
        // code 3 and no task runs.
        if (FileUtils.createFile(unified, new String[0])) {
            FileUtils.makeAccessible(unified);
            // Patch mode fetches the patch and its MD5, otherwise the full APK and its MD5;
            // DownloadTask gets the URL, target path and checksum in that order.
            if (model.isPatchMode()) {
                download.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, model.patchUrl(), unified, model.patchMd5()
                );
            } else {
                download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        model.apkUrl(), unified, model.apkMd5());
            }
        } else {
            progress.onFinished(3, ResUtils.getString(ResUtils.stringId("m4399_download_error_io")), null);
        }
    }

    public static void installUpgrade(final UpgradeModel model, final UpgradeProgress<Void> progress) {
        UpgradeReport.reportInsideInstall();
        // A local APK is checked before a local patch, so an APK on disk is installed directly
        // without a merge.
        if (model.hasLocalApk()) {
            // Stage 5 is the same value TaskMerge reports just before it launches the installer.
            progress.onProgress(5);
            if (!AppUtils.installApk(new File(model.tempFilePath()))) {
                progress.onFinished(3, ResUtils.getString(ResUtils.stringId("m4399_ope_upd_error_launch_apk_installer")), null);
            }
        } else if (model.hasLocalPatch()) {
            TaskMerge merge = new TaskMerge();
            merge.setProgress(new UpgradeProgress<Void>() {
                @Override
                public void onStart() {
                    progress.onStart();
                }

                @Override
                public void onProgress(long... values) {
                    progress.onProgress(values);
                    // TaskMerge sends 4 before merging and 5 only after a successful merge, so
                    // only 5 marks the merged APK in the model.
                    if (values[0] == 5) {
                        model.markApkMerged();
                    }
                }

                @Override
                public void onFinished(int code, String msg, Void data) {
                    progress.onFinished(code, msg, null);
                }
            });
            // The model's source path comes first and the downloaded patch second, matching
            // TaskMerge's input and patch order; the merged APK lands at the temp path without its
            // ".patch" suffix.
            merge.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, model.getSourceDir(), model.tempFilePath());
        } else {
            // Neither file is on disk, so the caller gets code 3.
            progress.onFinished(3,
                    ResUtils.getString(ResUtils.stringId("m4399_ope_upd_error_no_file")), null);
        }
    }
}
