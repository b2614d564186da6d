/*
 * Runs a patch merge off the main thread and, when the merge succeeds, launches the installer on
 * the merged file. doInBackground takes the input file and then the patch, and checks that both
 * exist. It then recreates an empty output file beside the patch and applies the patch into it.
 * The listener given to setProgress hears stage 4 before the work, and stage 5 or a failure code
 * after it; set it before execute or stage 4 is lost. A failed merge deletes its output.
 */
package cn.m4399.operate.upgrade;

import android.os.AsyncTask;
import android.support.annotation.Keep;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;

import java.io.File;

class TaskMerge extends AsyncTask<String, Void, AlResult<Void>> {

    UpgradeProgress<Void> progress;
    private String outputPath;

    @Keep
    public static int applyPatch(String patch,
                                        String input,
                                        String output) {
        return VcdiffPatch.apply(patch, input, output);
    }

    @Override
    protected AlResult<Void> doInBackground(String... params) {
        String input = params[0], patch = params[1];
        if (!FileUtils.exists(patch) || !FileUtils.exists(input)) {
            return new AlResult<>(1, false, ResUtils.stringId("m4399_ope_upd_error_file_access"));
        }

        // Strips the suffix, so "a.apk.patch" becomes "a.apk".
        outputPath = patch.replace(".patch", "");
        // Clears any earlier merge result so the merge writes into an empty file.
        FileUtils.delete(outputPath);
        if (!FileUtils.createFile(outputPath, new String[0])) {
            return new AlResult<>(1, false, ResUtils.stringId("m4399_ope_upd_error_merge_io"));
        }
        FileUtils.makeAccessible(outputPath);

        Logger.info("%s, %s, %s", patch, input, outputPath);
        // Only a zero return from the merge counts as success.
        if (applyPatch(patch, input, outputPath) != 0) {
            return new AlResult<>(2, false, ResUtils.stringId("m4399_ope_upd_error_merge_xdelta3"));
        }

        return AlResult.OK;
    }

    public void setProgress(UpgradeProgress<Void> progress) {
        this.progress = progress;
    }

    @Override
    protected void onPostExecute(AlResult<Void> result) {
        if (progress == null) {
            Logger.warn("Patch merge finished, bug progress listener is null");
            return;
        }

        if (result.success()) {
            progress.onProgress(5);
            // On success, onFinished is called only when the installer cannot be launched.
            if (!AppUtils.installApk(new File(outputPath))) {
                progress.onFinished(3, ResUtils.getString(ResUtils.stringId("m4399_ope_upd_error_launch_apk_installer")), null);
            }
        } else {
            progress.onFinished(result.code(), result.message(), null);
            // Null when the task failed before it chose an output path.
            if (outputPath != null) {
                FileUtils.delete(outputPath);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        if (progress != null) {
            progress.onProgress(4);
        }
    }
}
