/*
 * Tracks one download by its url. The constructor derives a file name and a path in the download
 * directory. start() hands the file to the system DownloadManager, or failing that to the browser,
 * and registers this object in DownloadHelper.downloadTasks under its url. getStatus then reports
 * 0 once packageName is installed, and otherwise the download status. fileName must be settled
 * before start(), because enqueueDownload receives it then.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.network.RequestHeaders;

import java.io.File;

/**
 * A projection for a downloading request
 */
public class ManagedDownload {
  private static final long INVALID_ID = -1L;

  final String url;
  /**
   * The id of the enqueued DownloadManager request, or INVALID_ID when the browser took the
   * download.
   */
  long requestId;
  String filePath;
  String fileName;
  /**
   * Empty until setPackageName is called; while it is empty, getStatus never checks installation.
   */
  String packageName;

  /**
   * Stays pending until start() sets it to running.
   */
  int status = DownloadManager.STATUS_PENDING;

  ManagedDownload(String url) {
    this.url = url;
    // The file name is everything after the last '/', so a URL ending in '/' gives an empty name
    // and query strings stay in the name.
    this.fileName = url.substring(url.lastIndexOf('/') + 1);
    // The path is the download directory plus the file name; for example, a url ending in
    // /game.apk gives the download directory followed by /game.apk.
    this.filePath = AppContext.settings().downloadDir() + File.separator + fileName;
  }

  @SuppressWarnings("UnusedReturnValue")
  private static long onDownloadByBrowser(String url) {
    Intent wayOut = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    wayOut.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    // NEW_TASK lets the activity start from the application context, which is not an activity.
    wayOut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    AppContext.context().startActivity(wayOut);
    // Browser downloads cannot be tracked, so the request id is -1.
    return INVALID_ID;
  }

  /**
   * Returns the id that DownloadManager assigns to the request, or the browser's -1 on fallback.
   */
  private static long enqueueDownload(String url, String fileName) {
    DownloadManager dm = (DownloadManager) AppContext.context()
        .getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
    // The destination must match the path built in the constructor for getStatus's file check to
    // find the result.
    request.setDestinationInExternalFilesDir(AppContext.context(), File.separator
            + AppContext.settings().dirName + File.separator, fileName);
    request.setDescription(ResUtils.getString(ResUtils.stringId("m4399_download_message_download_dir")));
    request.addRequestHeader("User-Agent", RequestHeaders.defaultUserAgent());
    // The notification stays through the download and after it completes.
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    // Allow both wifi and mobile network
    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
            | DownloadManager.Request.NETWORK_MOBILE);
    request.setVisibleInDownloadsUi(true);
    // Any enqueue failure, or a missing DownloadManager, falls back to the browser.
    try {
      if (dm != null) {
        return dm.enqueue(request);
      }
      Logger.warn("DownloadManager invalid, use system intent instead");
      return onDownloadByBrowser(url);
    } catch (Exception e) {
      e.printStackTrace();
      Logger.warn("Downloading by DownloadManager failed, use system intent instead");
      return onDownloadByBrowser(url);
    }
  }

  /**
   * Returns 0 for installed, or a DownloadManager status constant. Those constants are 1, 2, 4, 8
   * and 16, so 0 never collides with them. For example, status SUCCESSFUL with the file deleted
   * gives PENDING (1).
   */
  public int getStatus(boolean isForcely) {
    // isForcely skips the installed-package check, so only the download state is reported.
    if (!isForcely && !TextUtils.isEmpty(packageName) && AppUtils.isInstalled(packageName)) {
      // Installed already
      return 0;
    } else {
      // A finished download counts only while its file still exists
      return status != DownloadManager.STATUS_SUCCESSFUL ? status
              : filePath != null && new File(filePath).exists()
              ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_PENDING;
    }
  }

  public void start() {
    // The browser is used when the download directory is unavailable; status is set to running
    // either way, even though browser downloads are never tracked.
    requestId = FileUtils.isAvailable(AppContext.settings().downloadDir()) ? enqueueDownload(url, fileName)
        : onDownloadByBrowser(url);
    status = DownloadManager.STATUS_RUNNING;

    // Add to tasks
    DownloadHelper.downloadTasks.put(url, this);

    Logger.info("Download start: %s, %s, %s", url, requestId, fileName);
  }

  public String getFilePath() {
    return filePath;
  }

  void setFileName(String fileName) {
    // filePath is rebuilt with the name so the two stay in step; a name set after start() does not
    // change where DownloadManager writes.
    this.fileName = fileName;
    this.filePath = AppContext.settings().downloadDir() + File.separator + fileName;
  }

  public void setPackageName(String pkgName) {
    // A non-empty name makes both getStatus variants without the force flag report 0 once that
    // package is installed.
    this.packageName = pkgName;
  }

  /**
   * Same as getStatus(false).
   */
  public int getStatus() {
    if (!TextUtils.isEmpty(packageName) && AppUtils.isInstalled(packageName)) {
      // Installed already
      return 0;
    } else {
      // A finished download counts only while its file still exists
      return status != DownloadManager.STATUS_SUCCESSFUL ? status
              : filePath != null && new File(filePath).exists()
              ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_PENDING;
    }
  }

  public String getUrl() {
    return url;
  }

  @Override
  public String toString() {
    return "ManagedDownload{" +
        "url='" + url + '\'' +
        ", requestId=" + requestId +
        ", filepath='" + filePath + '\'' +
        ", pkgName='" + packageName + '\'' +
        ", status=" + status +
        '}';
  }
}
