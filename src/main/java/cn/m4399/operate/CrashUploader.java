/*
 * Runs on a background thread. It lists the crash directory and uploads each crash file as its own
 * POST, then deletes the files the server accepted. Params are the directory path, then the report
 * url.
 */
package cn.m4399.operate;

import android.os.AsyncTask;

import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;

import java.io.File;

import org.json.JSONObject;

/**
 * Sends the crash files that CrashHandler saved to the report url, one POST each with the file's
 * text as "content"; run with (crash dir, report url). A file the server took (code 200) is
 * deleted, the others are sent again on a later start.
 */
class CrashUploader extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        File[] files = new File(params[0]).listFiles();
        // listFiles gives null when the path is not a readable directory; nothing is sent then.
        if (files == null) {
            return null;
        }
        for (File file : files) {
            // Only files with the crash suffix are sent.
            if (!file.getName().endsWith(CrashHandler.CRASH_SUFFIX)) {
                continue;
            }
            String content = FileUtils.readText(file.getPath());
            // A file that cannot be read is skipped and kept.
            if (content == null) {
                continue;
            }
            NetworkResponse response = NetworkRequest.post().url(params[1])
                    .addBodyParam("content", content).send();
            // The body is only read when the response's status code is 0.
            JSONObject json = response.getStatusCode() == 0 ? response.getJson() : null;
            // A file is deleted only when the body's code is 200. Any other answer keeps it for a
            // later run.
            if (json != null && json.optInt("code") == 200) {
                FileUtils.delete(file.getPath());
            } else {
                Logger.warn("Crash report %s not sent: %d", file.getName(), response.getStatusCode());
            }
        }
        return null;
    }
}
