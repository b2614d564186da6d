/*
 * Runs on a background thread. It skips the download when the file already matches its md5,
 * otherwise downloads with resume, then checks the md5. It reports progress and the result through
 * the callback on the UI thread. The callback hears onStart, then progress pairs of (done bytes,
 * total bytes), then one result.
 */
package cn.m4399.operate;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DownloadCallback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.network.Method;
import cn.m4399.operate.support.network.NetworkRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Downloads a url into a file and checks its md5; run with (url, path, md5). A file already there
 * is resumed from its end. The result's code is 0 when downloaded, -1 when the file was already
 * complete, 2 when its md5 is wrong (the file is then deleted) and 3 on a network or file error.
 */
public class DownloadTask extends AsyncTask<String, Long, AlResult<Void>> {
    /**
     * Progress is reported at most once per 100 ms, plus once when the end is reached.
     */
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final DownloadCallback<Void> callback;
    private final Map<String, String> headers;

    public DownloadTask(DownloadCallback<Void> callback) {
        // No extra request headers.
        this(callback, null);
    }

    public DownloadTask(DownloadCallback<Void> callback, Map<String, String> headers) {
        this.callback = callback;
        this.headers = headers;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected AlResult<Void> doInBackground(String... params) {
        String url = params[0], path = params[1], md5 = params[2];
        File file = new File(path);
        // A file that already has bytes and a matching md5 is not downloaded again; the result is
        // -1 with success. An empty md5 skips this check, so the download always runs.
        if (file.length() > 0 && !TextUtils.isEmpty(md5) && FileHasher.md5Matches(path, md5)) {
            return new AlResult<>(-1, true, "success");
        }
        try {
            // An IO error keeps the partial file, so a later run resumes from its end.
            download(url, file);
        } catch (IOException e) {
            Logger.warn("Download %s failed: %s", url, e);
            return new AlResult<>(3, false, ResUtils.stringId("m4399_download_error_io"));
        }
        // With no md5 given, any file that downloads counts as a success.
        if (!TextUtils.isEmpty(md5) && !FileHasher.md5Matches(path, md5)) {
            FileUtils.delete(path);
            return new AlResult<>(2, false, ResUtils.stringId("m4399_download_error_md5"));
        }
        return new AlResult<>(0, true, "success");
    }

    private void download(String url, File file) throws IOException {
        // The current file length is where the request asks to resume; 0 means a fresh download.
        long offset = file.length();
        NetworkRequest request = NetworkRequest.get().url(url);
        if (headers != null) {
            request.addHeaders(headers);
        }
        if (offset > 0) {
            // For example, with 400 bytes on disk the request asks for "bytes=400-".
            request.addHeader("Range", "bytes=" + offset + "-");
        }
        HttpURLConnection connection = Method.GET.openConnection(request);
        try {
            int code = connection.getResponseCode();
            // Any status outside 200–299 is thrown as an IOException, which ends as result code 3.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            // Only a partial answer continues the file; a whole one starts it again.
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                // A 200 answer holds the whole file, so the offset drops to 0 and the file is
                // overwritten instead of appended.
                offset = 0;
            }
            // The content length covers only the bytes sent now. For example, 400 bytes on disk
            // plus a 206 answer of 600 bytes gives a total of 1000.
            long total = offset + connection.getContentLength();
            InputStream in = connection.getInputStream();
            // The file is appended to only when resuming, and truncated otherwise.
            OutputStream out = new FileOutputStream(file, offset > 0);
            try {
                byte[] buffer = new byte[8192];
                // published starts at 0, so the first chunk is always reported.
                long done = offset, published = 0;
                publishProgress(done, total);
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.uptimeMillis();
                    // The done == total check makes sure the final 100% is reported even if it
                    // falls inside the 100 ms gap.
                    if (now - published >= PROGRESS_INTERVAL_MS || done == total) {
                        publishProgress(done, total);
                        published = now;
                    }
                }
            } finally {
                // The streams are closed even when a read or write fails. The connection is closed
                // afterwards in the outer finally.
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // This runs on the UI thread, with values (done, total) as published.
        callback.onProgress(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(AlResult<Void> result) {
        // This runs on the UI thread, once, with the result doInBackground returned.
        callback.onResult(result);
    }
}
