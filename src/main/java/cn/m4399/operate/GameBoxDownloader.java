package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.network.Method;
import cn.m4399.operate.support.network.NetworkRequest;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Downloads the game box apk, or opens it if it is already downloaded.
 */
public class GameBoxDownloader {
    private static Config sConfig;

    private void downloadOrOpen(final Activity activity, final ManagedDownload task, String url,
            final boolean force) {
        sConfig.downloadInfo.url = url;

        new DownloadHelper() {
            @Override
            protected void showDownloadToast(ManagedDownload fresh) {
                // The task set up for the game box (its package name) is used, not the helper's fresh one.
                String res = "";
                switch (getTask(task.getUrl()).getStatus(force)) {
                // Downloaded
                case 8:
                    if (new File(task.getFilePath()).exists()) {
                        res = AppUtils.installApk(task.getFilePath()) ? "m4399_download_toast_success" :
                                "m4399_download_toast_open_file";
                    } else {
                        new DownloadPromptDialog(activity, task, force).show();
                    }
                    break;

                // Downloading
                case 2:
                    res = "m4399_download_toast_running";
                    break;

                default:
                    new DownloadPromptDialog(activity, task, force).show();
                    break;
                }

                if (!TextUtils.isEmpty(res)) {
                    Toaster.show(ResUtils.getString(res));
                }
            }
        }.startDownload(task.getUrl());
    }

    public static Config getConfig() {
        return sConfig != null ? sConfig : new Config();
    }

    /**
     * Downloads the game box apk, or opens it if it is already downloaded.
     *
     * @param activity Activity used to show the dialog.
     * @param url url recorded in the download info.
     * @param force passed on when checking the download status.
     */
    public void download(final Activity activity, final String url, final boolean force) {
        if (sConfig == null) {
            return;
        }

        final ManagedDownload task = DownloadHelper.getTask(sConfig.apkUrl);
        task.setPackageName("com.m4399.gamecenter");

        // Download the latest game box
        downloadOrOpen(activity, task, url, force);
    }

    public void downloadDefault(final Activity activity, final boolean force) {
        download(activity, getConfig().defaultUrl, force);
    }

    public void init(JSONObject data) {
        if (data != null) {
            sConfig = new Config();
            sConfig.load(data);
        }
    }

    public void resolveRedirect() {
        if (!TextUtils.isEmpty(getConfig().apkUrl)) {
            new RedirectResolver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sConfig.apkUrl);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class RedirectResolver extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                HttpURLConnection connection = Method.HEAD.openConnection(NetworkRequest.head().url(urls[0]));
                connection.setInstanceFollowRedirects(false);

                String location = connection.getHeaderField("Location");
                // Use the original url if failing to get the redirect URL.
                urls[0] = TextUtils.isEmpty(location) ? urls[0] : location;
                return urls[0];
            } catch (Exception e) {
                e.printStackTrace();
                return urls[0];
            }
        }

        @Override
        protected void onPostExecute(String url) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://" + url;
            }

            sConfig.apkUrl = url;
        }
    }

    /**
     * Where the game box is downloaded from, and the page of the game box's site that stands in
     * for each box page when the box is not installed.
     */
    public static class Config {
        public final DownloadInfo downloadInfo = new DownloadInfo();
        public String apkUrl;
        public String defaultUrl;
        public String defaultPage;
        public String homePage;
        public String forumPage;
        public String strategyPage;
        public String giftPage;
        public String couponPage;
        public String launchPage;
        public String postPublishPage;
        public String loginEntry;
        public String switchEntry;

        void load(JSONObject data) {
            apkUrl = data.optString("apk_url");
            defaultUrl = data.optString("default_url");
            defaultPage = data.optString("default_page");
            homePage = data.optString("home_page", defaultPage);
            forumPage = data.optString("forum_page", defaultPage);
            strategyPage = data.optString("strategy_page", defaultPage);
            giftPage = data.optString("gift_page", defaultPage);
            couponPage = data.optString("coupon_page", defaultPage);
            launchPage = data.optString("launch_page", defaultPage);
            postPublishPage = data.optString("post_publish_page", defaultPage);
            loginEntry = data.optString("login_entry", defaultUrl);
            switchEntry = data.optString("switch_entry", defaultUrl);
            JSONObject info = data.optJSONObject("download_info");
            if (info != null) {
                downloadInfo.title = info.optString("title");
                downloadInfo.message = info.optString("message");
            }
        }
    }

    /**
     * The prompt before the game box is downloaded, and the page the download was asked from.
     */
    public static class DownloadInfo {
        public String url;
        public String title;
        public String message;
    }
}
