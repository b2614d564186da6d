/*
 * Resolves a non-apk download link off the UI thread. It sends a HEAD request without following
 * redirects and stores the Location header in the args url when that header points to an apk;
 * otherwise it stores the original url. It then always moves to the UI thread to close the
 * progress dialog and, unless the activity is finishing, runs ActionRouter.checkDownload with the
 * updated args.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Method;
import cn.m4399.operate.support.network.NetworkRequest;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class ApkLinkResolver implements Runnable {
    final String url;
    final JSONObject object;
    final Activity activity;
    final ProgressDialog dialog;

    @SuppressWarnings("ConstantConditions")
    private class ResultRunnable implements Runnable {
        @Override
        public void run() {
            dialog.dismiss();

            if (activity.isFinishing()) {
                return;
            }

            ActionRouter.checkDownload(activity, object);
        }
    }

    ApkLinkResolver(String url, JSONObject object, Activity activity, ProgressDialog dialog) {
        this.url = url;
        this.object = object;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = Method.HEAD.openConnection(NetworkRequest.head().url(url));
            connection.setInstanceFollowRedirects(false);

            String redirectUrl = connection.getHeaderField("Location");
            if (TextUtils.isEmpty(redirectUrl) || !redirectUrl.contains(".apk")) {
                // Keep the original url unless it redirects to an apk.
                redirectUrl = url;
            }

            // This changes the shared args object that checkDownload reads url from; a failure
            // before this line leaves url unchanged.
            object.put("url", redirectUrl);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Placed in finally so the dialog closes and checkDownload still runs when the request
            // fails.
            activity.runOnUiThread(new ResultRunnable());
        }
    }
}
