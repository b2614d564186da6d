/*
 * Starts and tracks downloads through the system DownloadManager and reports each one's state with
 * a toast. Tasks are kept per URL in the shared downloadTasks map. A receiver registered on the
 * application context refreshes each tracked task's status and local file whenever any download
 * completes. showDownloadToast reads a task's status and then reports it, installs the finished
 * file or starts the download again; WebView download requests enter through onDownloadStart.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;

import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Toaster;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadHelper implements DownloadListener {
    /**
     * 0 stays apart from the DownloadManager status codes, which are powers of two starting at 1.
     */
    public static final int STATUS_INSTALLED = 0;
    public static final int STATUS_PAUSED = DownloadManager.STATUS_PAUSED;
    public static final int STATUS_RUNNING = DownloadManager.STATUS_RUNNING;
    public static final int STATUS_PENDING = DownloadManager.STATUS_PENDING;
    public static final int STATUS_FINISHED = DownloadManager.STATUS_SUCCESSFUL;
    public static final int STATUS_FAILED = DownloadManager.STATUS_FAILED;

    /**
     * Keyed by URL and iterated in insertion order; static, so every helper instance and the
     * receiver share it.
     */
    static final Map<String, ManagedDownload> downloadTasks = new LinkedHashMap<>();

    /**
     * <p>
     * Create new task for the url or return an old task.
     *
     * @param url The url to be downloaded.
     * @return The download task associated with the url.
     */
    public static ManagedDownload getTask(String url) {
        ManagedDownload task = downloadTasks.get(url);
        // A new task is returned without being put into the map here.
        return task != null ? task : new ManagedDownload(url);
    }

    /**
     * <p>
     * Create new task for the url or return an old task with the name of filename.
     *
     * @param url      The url to be downloaded.
     * @param filename The name of filename.
     * @return The download task associated with the url.
     */
    public static ManagedDownload getTaskWithName(String url, String filename) {
        ManagedDownload task = downloadTasks.get(url);
        if (task != null) {
            return task;
        }

        task = new ManagedDownload(url);
        // The name is applied only to a new task; an existing task for the URL keeps its own name.
        task.setFileName(filename);

        return task;
    }

    /**
     * Register the receiver to listen to the broadcast of completing downloading.
     */
    public static void registerCompletionReceiver(Context context) {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The application context lets the receiver outlive the calling activity; each call
        // registers one more receiver.
        context.getApplicationContext().registerReceiver(new DownloadCompleteReceiver(), filter);
    }

    private static class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            // Find out finished tasks
            for (Map.Entry<String, ManagedDownload> entry : downloadTasks.entrySet()) {
                ManagedDownload task = entry.getValue();
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(task.requestId);
                Cursor cursor = manager.query(query);
                if (cursor.moveToFirst()) {
                    task.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String path = null;
                    // From Android N on (SDK above M) the local URI column is parsed into a path;
                    // older versions read the local filename column directly.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (uri != null) {
                            path = Uri.parse(uri).getPath();
                        }
                    } else {
                        path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    if (path != null) {
                        task.filePath = path;
                        // E.g. a path /storage/Download/game.apk gives the name game.apk.
                        task.fileName = path.substring(path.lastIndexOf('/') + 1);
                    }
                    Logger.debug("Receive download completed: %s", task);
                }
            }
        }
    }

    /**
     * Show the message of download status for the task.
     *
     * @param task The task to be downloaded.
     */
    protected void showDownloadToast(ManagedDownload task) {
        int messageRes;
        // The status comes from the stored task for this URL when there is one, else from a fresh
        // task, while the actions below act on the passed task.
        switch (getTask(task.url).getStatus()) {
            case STATUS_INSTALLED:
                messageRes = ResUtils.stringId("m4399_download_toast_install_already");
                break;
            case DownloadManager.STATUS_RUNNING:
                messageRes = ResUtils.stringId("m4399_download_toast_running");
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                // The downloaded file may have been removed
                if (!new File(task.filePath).exists()) {
                    Toaster.show(
                            ResUtils.stringId("m4399_download_toast_pending"));
                    // A missing file starts the download again and shows the pending toast,
                    // returning early to skip the shared toast.
                    task.start();
                    return;
                }

                // When installApk fails, the open-file message replaces the success message.
                messageRes = AppUtils.installApk(task.filePath) ?
                        ResUtils.stringId("m4399_download_toast_success") :
                        ResUtils.stringId("m4399_download_toast_open_file");
                break;
            // Pending, paused, failed and any other status start the task again.
            default:
                task.start();
                messageRes = ResUtils.stringId("m4399_download_toast_pending");
                break;
        }
        Toaster.show(messageRes);
    }

    public void startDownload(String url) {
        showDownloadToast(new ManagedDownload(url));
    }

    public void startDownloadWithName(String url, String filename) {
        ManagedDownload task = new ManagedDownload(url);
        task.setFileName(filename);
        showDownloadToast(task);
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {
        // Only the URL is used; user agent, disposition, MIME type and length are ignored.
        startDownload(url);
    }
}
