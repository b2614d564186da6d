/*
 * Checks the server for an upgrade of the running app in two ways. requestUpgrade blocks the
 * calling thread and prepares the local download files. checkUpgrade posts in the background and
 * hands its result to a callback. Both send the device id and the app's version code to the same
 * URL. Only the blocking call also sends a file digest and fills in the source and download
 * details of the model. The async path keeps showing a retry dialog until the server answers with
 * one of the codes it accepts.
 */
package cn.m4399.operate.upgrade;

import android.content.DialogInterface;

import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;

class UpgradeChecker {
    private static final String CHECK_UPGRADE_URL =
            "https://m.upgrade-api.example/openapiv2/check-upgrade.html";

    /**
     * Blocks the calling thread, so it must not run on the UI thread. dirSource and keySHA1 are
     * stored on the model, and dirDownload is where prepareFiles looks for or clears downloaded
     * files.
     */
    static AlResult<UpgradeModel> requestUpgrade(String dirSource, String keySHA1, String dirDownload) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", ActivityTracker.getInstance().deviceId());
        params.put("versioncode", String.valueOf(AppUtils.getVersionCode()));
        params.put("md5File", keySHA1);

        AlResult<UpgradeModel> result = NetworkRequest.post().url(CHECK_UPGRADE_URL).addBodyParams(
                params).executeSync(UpgradeModel.class);

        UpgradeModel model;
        // A failed request still yields a non-null model, so callers can read the code and message
        // without a null check.
        if (!result.success()) {
            model = new UpgradeModel();
        } else {
            model = result.data();
            // Init the model.
            model.setSourceDir(dirSource).setSourceMd5(keySHA1).prepareFiles(
                    dirDownload);
        }

        // The model always carries the request's code and message, whichever branch built it.
        return new AlResult<>(result, model.setCode(result.code()).setMessage(
                result.message()));
    }

    void checkUpgrade(final ResultCallback<UpgradeModel> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", ActivityTracker.getInstance().deviceId());
        params.put("versioncode", String.valueOf(AppUtils.getVersionCode()));
        NetworkRequest.post().url(CHECK_UPGRADE_URL).addBodyParams(
                params).execute(UpgradeModel.class,
                new ResultCallback<UpgradeModel>() {
                    @Override
                    public void onResult(AlResult<UpgradeModel> result) {
                        int code = result.code();
                        // Only these three codes reach the callback. A non-success result among
                        // them gets an empty model stamped with the result's code and message.
                        if (code == 10501 ||
                                code == 610 ||
                                code == 200) {
                            UpgradeModel model;
                            if (result.success()) {
                                model = result.data();
                            } else {
                                model = new UpgradeModel();
                            }

                            model.setResult(result);

                            callback.onResult(new AlResult<>(result, model));
                        } else {
                            // The callback is not invoked here; it runs only when a later retry
                            // returns an accepted code.
                            showErrorDialog(result.message(), callback);
                        }
                    }
                });
    }

    /**
     * Needs a current activity from ActivityTracker to attach the dialog to. Each Retry click
     * starts a fresh checkUpgrade with the same callback, so failures can repeat without limit.
     */
    private void showErrorDialog(String reason, final ResultCallback<UpgradeModel> callback) {
        new ConfirmDialog(
                ActivityTracker.getInstance().getActivity(), new AbsDialog.DialogBuilder().setTitle(
                ResUtils.stringId("m4399_ope_upd_check_error")).setPositiveButton(
                ResUtils.stringId("m4399_action_retry"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            final DialogInterface dialog,
                            int which) {
                        dialog.dismiss();

                        checkUpgrade(callback);
                    }
                }), reason).show();
    }
}
