/*
 * Fetches, verifies, caches and loads the native FFmpeg library for the device's primary CPU ABI,
 * reporting to the callback given at construction. start asks a signed endpoint whether the cached
 * copy, identified by its stored md5, needs an upgrade. A response whose RSA-decrypted sign equals
 * its md5 leads to loading the cached file or downloading a new one; a failed or unverified
 * response falls back to the cache or to a retry dialog. Files are checked by md5 before
 * System.load, and their path, url, md5 and time are kept in preferences through LibPrefs. A
 * static flag skips all of this once any instance has loaded the library in the process.
 */
package cn.m4399.operate.ffmpeg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Base64;

import cn.m4399.operate.FileHasher;
import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.ApiUrls;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.DownloadCallback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.video.edit.ui.ProgressBarDialog;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public class FfmpegLoader {
    private static final String abiLoadUrl = "https://m.gameapi.example/openapiv2/abiLoad-get.html";
    /**
     * Public key used to decrypt the response's sign field; loadPublicKey strips the PEM armor and
     * line breaks before decoding.
     */
    private static final String publicKeyPem = "-----BEGIN PUBLIC KEY-----\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvDMUMZEzVPKL6MGvnmd3\n" +
            "MOFOePkthBE0ahRJAxjRy2l6LqM+upk0X/IEbK+x2ss51IWS+knVQFT+iq++/8ht\n" +
            "vmKeafIbUSiJPp+FzIYWnkTWV72J1VTrXVDkJCIdCSOmDzCznfOX5XihiflNFlpS\n" +
            "pgctV6pyhNr0guCUY61+GItViOpz2QnAs1Sbbr035lgQdSkThObzgvnPutwqYrGQ\n" +
            "ut8Xw5vOj180wpvUsQRVHncv5aJCEU9PMtbSm1zDPj9XkyVPVQnUCv4LJd7PRqCc\n" +
            "o1Kqk1TBBfjeCW0Qw+iDSpHQr+xpjOoNmBb7twEnmovKIG5XV60yfFXTAz3siIj+\n" +
            "6QIDAQAB\n" +
            "-----END PUBLIC KEY-----";
    /**
     * Key passed to ApiUrls.sign when the request body is signed.
     */
    private static final String appKey = "YOUR_APP_KEY";

    /**
     * Static, so it is shared by every loader in the process; it is set only after System.load
     * succeeds.
     */
    private static final AtomicBoolean soLoaded = new AtomicBoolean(false);

    private final Activity activity;
    private final ResultCallback<Void> callback;
    /**
     * Per-instance guard that lets start run its work at most once.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final LibPrefs prefs = new LibPrefs();
    private ProgressBarDialog progressDialog;
    private ConfirmDialog confirmDialog;

    /**
     * Maps an ABI name to the code sent as the "type" field; an ABI missing from the table is
     * reported as unsupported.
     */
    private static final Map<String, String> abiTypes = new LinkedHashMap<>();

    static {
        // 1: armeabi
        // 2: armeabi-v7a
        // 3: arm64-v8a
        // 4: x86
        abiTypes.put("armeabi", "1");
        abiTypes.put("armeabi-v7a", "2");
        abiTypes.put("arm64-v8a", "3");
        abiTypes.put("x86", "4");
    }

    public FfmpegLoader(Activity activity, ResultCallback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Builds filesDir/<settings dir>/ffmpeg/ffmpeg_<abi>_<md5>.so and creates the folder; for abi
     * arm64-v8a and md5 abc the name is ffmpeg_arm64-v8a_abc.so, so each version gets its own
     * file.
     */
    private File soFileFor(Context context, String abi, String newMd5) {
        File folder = new File(context.getFilesDir(), AppContext.settings().dirName);
        folder = new File(folder, "ffmpeg");
        FileUtils.createDirectory(folder.getPath());
        return new File(folder, String.format("ffmpeg_%s_%s.so", abi, newMd5));
    }

    /**
     * Fed by download progress; both values are cast to int, and nothing happens when no progress
     * dialog exists.
     */
    private synchronized void updateProgress(long finished, long global) {
        if (progressDialog != null) {
            progressDialog.setMax((int) global);
            progressDialog.setProgress((int) finished);
        }
    }

    /**
     * Only one retry dialog exists at a time; a request made while one is open returns at once.
     */
    private synchronized void showRetryDialog(final ResultCallback<Void> listener) {
        if (confirmDialog != null) {
            return;
        }

        // With a dead activity no dialog can be shown, so the listener gets BAD immediately and
        // loading ends in failure.
        if (ActivityUtils.isAlive(activity)) {
            AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                    .width(ResUtils.dimenId("m4399_dialog_width_304"))
                    .setTitle(ResUtils.stringId("m4399_ope_video_edit_upgrade_library_failure_title"))
                    .cancelable(false)
                    .setPositiveButton(ResUtils.stringId("m4399_action_retry"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reports OK, so the caller repeats its step; Close reports BAD,
                            // so the caller gives up.
                            dialog.dismiss();
                            listener.onResult(AlResult.OK);
                        }
                    })
                    .setNegativeButton(ResUtils.stringId("m4399_action_close"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            listener.onResult(AlResult.BAD);
                        }
                    });
            confirmDialog = new ConfirmDialog(
                    activity, builder, ResUtils.getString("m4399_ope_video_edit_upgrade_library_failure_message"));
            // Clearing the field allows a later retry dialog; the progress dialog, which
            // showProgress holds back while this one is up, is shown again.
            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    confirmDialog = null;

                    // Show the progress dialog again, if there is one.
                    resumeProgress();
                }
            });
            confirmDialog.show();
        } else {
            Logger.debug("activity no valid");
            listener.onResult(AlResult.BAD);
        }
    }

    /**
     * Failures reach the callback with code 3, success false and the message.
     */
    private void notifyFailure(String message) {
        if (Logger.isEnabled()) {
            Logger.debug("ffmpeg dynamic load failure: %s", message);
        }
        callback.onResult(new AlResult<>(3, false, message));
    }

    /**
     * clearLocal runs first, deleting the previously recorded file and resetting every field
     * before the new values are stored.
     */
    private void saveState(String url, String path, String md5) {
        clearLocal();
        prefs.setPath(path);
        prefs.setUrl(url);
        prefs.setMd5(md5);
        // The time is stored as a decimal string of epoch milliseconds.
        prefs.setUpgradeTime(System.currentTimeMillis());
    }

    /**
     * The cache is valid only when a path and an md5 are both recorded and the file's md5 matches.
     */
    private boolean isLocalValid() {
        String path = prefs.getPath2();
        String md5 = prefs.getMd5();
        return isFileIntact(path, md5);
    }

    /**
     * The sign is Base64-decoded, decrypted with the public key and read as UTF-8, and it must
     * equal the md5 field; any exception, including one from a missing sign, counts as not
     * verified.
     */
    private boolean verifyResponse(AbiInfoResponse resp) {
        try {
            byte[] sign = Base64.decode(resp.getSign(), Base64.DEFAULT);
            byte[] dataBuf = decryptRsa(sign);
            String md5 = new String(dataBuf, "UTF-8");
            return md5.equals(resp.getMd5());
        } catch (Throwable e) {
            Logger.error(e);
            return false;
        }
    }

    /**
     * Check whether the file is intact.
     *
     * @param file        path
     * @param md5expected md5 of the file to check
     * @return true if the file matches the md5, false otherwise.
     */
    private boolean isFileIntact(String file, String md5expected) {
        // An empty path or md5 yields false without touching the file system, so with nothing
        // recorded the cache is never valid.
        if (StringUtils.isNotEmpty(file) && StringUtils.isNotEmpty(md5expected)) {
            return FileHasher.md5Matches(file, md5expected);
        }
        return false;
    }

    private void requestAbiInfo() {
        // Build.CPU_ABI holds only the primary ABI.
        final String abi = Build.CPU_ABI;
        final String type = abiType(abi);
        // An unsupported ABI fails at once, with no request and no retry dialog.
        if (type == null) {
            notifyFailure(ResUtils.getString(ResUtils.stringId("m4399_ope_video_edit_not_support_abi")));
            return;
        }

        Map<String, String> body = new HashMap<>();
        body.put("device", ActivityTracker.getInstance().deviceId());
        body.put("state", ActivityTracker.getInstance().getUser().state);
        body.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        body.put("type", type);
        // Sends the recorded md5, which is empty when nothing is cached, so the server can judge
        // whether an upgrade is needed.
        body.put("md5", prefs.getMd5());

        // The whole body is signed, so every field must be added before this call.
        body = ApiUrls.sign(abiLoadUrl, body, appKey);

        NetworkRequest.post().url(abiLoadUrl).addBodyParams(body).execute(
                AbiInfoResponse.class, new ResultCallback<AbiInfoResponse>() {
                    @Override
                    public void onResult(AlResult<AbiInfoResponse> r) {
                        // A network error and a bad signature both go to prepareLibrary, which
                        // loads an intact cache or offers to repeat this request.
                        if (!r.success() || !verifyResponse(r.data())) {
                            prepareLibrary();
                            return;
                        }

                        AbiInfoResponse data = r.data();
                        // With no upgrade, the cached file is loaded, and loadLocal fails if it is
                        // missing or corrupt.
                        if (!data.isUpgrade()) {
                            loadLocal();
                            return;
                        }

                        // The target file name carries the new md5.
                        String path = soFileFor(activity, abi, data.getMd5()).getPath();
                        downloadLib(data.getUrl(), path, data.getMd5());
                    }
                });
    }

    /**
     * A successful download is recorded and loaded; a failure or md5 mismatch asks the user to
     * retry the same download.
     */
    private void downloadLib(final String url, final String path, final String md5) {
        // The download is sent with a Referer header.
        DownloadCallback<Void> callback = new DownloadCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                super.onResult(result);
                boolean success = result.success();
                // A mismatch is detected by comparing the result message with the localized md5
                // error string, so it depends on the task reporting that exact text.
                boolean md5invalid = ResUtils.getString(ResUtils.stringId("m4399_download_error_md5"))
                        .equals(result.message());
                if (!success || md5invalid) {
                    if (md5invalid) {
                        // The mismatched file is deleted so it is not kept before the retry.
                        FileUtils.delete(path);
                    }
                    retryDownload(url, path, md5);
                } else {
                    saveState(url, path, md5);
                    loadLocal();
                }
            }

            @Override
            public void onProgress(long... benchmark) {
                super.onProgress(benchmark);
                // The first value is passed as the amount finished and the second as the total.
                updateProgress(benchmark[0], benchmark[1]);
            }
        };

        // The task's arguments are the url, target path and expected md5, in that order.
        new DownloadTask(callback, Collections.singletonMap("Referer",
                "https://m.gameapi.example/openapiv2/abiLoad-get.html")).execute(new String[]{url, path, md5});
    }

    /**
     * Returns null for an ABI not in the table.
     */
    private String abiType(String abi) {
        return abiTypes.containsKey(abi) ? abiTypes.get(abi) : null;
    }

    /**
     * Loads an intact cache, or else offers to repeat the server request; closing the dialog ends
     * in failure.
     */
    private void prepareLibrary() {
        if (!isLocalValid()) {
            showRetryDialog(new ResultCallback<Void>() {
                @Override
                public void onResult(AlResult<Void> r) {
                    if (r.success()) {
                        requestAbiInfo();
                    } else {
                        fail();
                    }
                }
            });
        } else {
            loadLocal();
        }
    }

    /**
     * Each retry reuses the same url, path and md5.
     */
    private void retryDownload(final String downloadUrl, final String downloadingFile, final String md5) {
        showRetryDialog(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> r) {
                if (r.success()) {
                    downloadLib(downloadUrl, downloadingFile, md5);
                } else {
                    fail();
                }
            }
        });
    }

    private void fail() {
        notifyFailure("failure");
    }

    /**
     * Strips the PEM header, footer and newlines, Base64-decodes the rest and builds an RSA key
     * from the X.509 encoded bytes.
     */
    private PublicKey loadPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        String publicKeyContent = publicKeyPem.replaceAll(
                "(-----BEGIN PUBLIC KEY-----)|\n|(-----END PUBLIC KEY-----)", "");
        byte[] decoded = Base64.decode(publicKeyContent, Base64.DEFAULT);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(new X509EncodedKeySpec(decoded));
    }

    /**
     * Loads the local library if its file is intact, and clears the local record if it is not.
     */
    private void loadLocal() {
        String path = prefs.getPath2();
        String md5 = prefs.getMd5();

        if (Logger.isEnabled()) {
            Logger.debug("load local so: %s %s", path, md5);
        }

        // A missing or corrupt cache is cleared so the next start does not rely on it, then
        // reported as failure without a retry dialog.
        if (!isFileIntact(path, md5)) {
            if (Logger.isEnabled()) {
                Logger.info("local so file corruption");
            }
            clearLocal();
            fail();
            return;
        }

        // Load errors such as UnsatisfiedLinkError are caught and logged inside loadLibrary.
        if (!loadLibrary(path)) {
            fail();
            return;
        }

        onLoadSuccess();
    }

    /**
     * Deletes the recorded file, if any, and resets every stored field, with the upgrade time set
     * to 0.
     */
    private void clearLocal() {
        String oldPath = prefs.getPath2();
        if (StringUtils.isNotEmpty(oldPath)) FileUtils.delete(oldPath);

        prefs.setPath("");
        prefs.setUrl("");
        prefs.setMd5("");
        prefs.setUpgradeTime(0L);
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    private boolean loadLibrary(String path) {
        try {
            // System.load takes an absolute path, which soFileFor builds from filesDir.
            System.load(path);
            markLoaded(path);
            return true;
        } catch (Throwable e) {
            Logger.error(e);
            return false;
        }
    }

    /**
     * Sets the process-wide flag that makes later start calls report success at once.
     */
    private void markLoaded(String path) {
        soLoaded.set(true);
    }

    /**
     * Reports a successful load.
     */
    private void onLoadSuccess() {
        if (Logger.isEnabled()) {
            Logger.info("ffmpeg dynamic load success");
        }
        callback.onResult(AlResult.OK);
    }

    public byte[] decryptRsa(byte[] content) throws NoSuchPaddingException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException, InvalidKeyException {
        // Decrypting with the public key recovers data produced with the matching private key,
        // which verifyResponse compares with the md5.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, loadPublicKey());
        return cipher.doFinal(content);
    }

    /**
     * The dialog is dropped as well as dismissed, so a later showProgress builds a new one.
     */
    public synchronized void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Does nothing when a dialog already exists; with a dead activity no dialog is made and
     * loading goes on without one.
     */
    public synchronized void showProgress() {
        if (progressDialog != null) return;

        if (ActivityUtils.isAlive(activity)) {
            AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                    .layout(ResUtils.layoutId("m4399_ope_progress_dialog"))
                    .width(ResUtils.dimenId("m4399_dialog_width_304"))
                    .theme(ResUtils.style("m4399.Theme.Dialog.Base"))
                    .cancelable(false)
                    .setTitle(ResUtils.stringId("m4399_ope_loading"));
            progressDialog = new ProgressBarDialog(activity, builder) {
                @Override
                protected void initData() {
                    super.initData();
                    // Each new dialog starts at 0 of 100 until the first progress update sets the
                    // real total.
                    setMax(100);
                    setProgress(0);
                }
            };

            // Not show while confirmDialog showing
            if (confirmDialog == null) {
                progressDialog.show();
            }
        } else {
            Logger.debug("activity no valid");
        }
    }

    /**
     * Shows the existing dialog again after the retry dialog closes; has no effect once
     * dismissProgress has run.
     */
    private synchronized void resumeProgress() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    public void start() {
        // compareAndSet makes a second start on this instance a no-op, even from another thread.
        if (started.compareAndSet(false, true)) {
            // If any loader has already loaded the library in this process, success is reported
            // without a network request or file check.
            if (soLoaded.get()) {
                onLoadSuccess();
            } else {
                requestAbiInfo();
            }
        }
    }

    /**
     * Keeps the cached library's metadata as preference strings, where an empty string means
     * nothing is recorded.
     */
    private static class LibPrefs {
        // The metadata of so
        private static final String KEY_PATH = "ffmpeg_so_path";
        private static final String KEY_MD5 = "ffmpeg_so_md5";
        private static final String KEY_URL = "ffmpeg_so_download_url";
        // Record the upgrade so timestamp
        private static final String KEY_UPGRADE_TIME = "ffmpeg_so_upgrade_time";

        public String getUrl() {
            return Preferences.getString(KEY_URL, "");
        }

        public void setUrl(String url) {
            Preferences.putString2(KEY_URL, url);
        }

        public String getMd5() {
            return Preferences.getString(KEY_MD5, "");
        }

        public void setMd5(String md5) {
            Preferences.putString2(KEY_MD5, md5);
        }

        public String getPath2() {
            return Preferences.getString(KEY_PATH, "");
        }

        /**
         * @param path so库的文件路径
         */
        public void setPath(String path) {
            Preferences.putString2(KEY_PATH, path);
        }

        /**
         * @return 上一次更新so库的时间
         */
        public long getUpgradeTime() {
            String ts = Preferences.getString(KEY_UPGRADE_TIME, "0");
            // The default "0" yields 0 when no time has been saved.
            return Long.parseLong(ts);
        }

        /**
         * @param time 更新so库的时间
         */
        public void setUpgradeTime(long time) {
            Preferences.putString2(KEY_UPGRADE_TIME, String.valueOf(time));
        }
    }

    private static class AbiInfoResponse implements ResponseParser {
        private boolean upgrade;
        private String md5;
        private String url;
        private String time;
        private String sign;

        public boolean isUpgrade() {
            return upgrade;
        }

        public String getMd5() {
            return md5;
        }

        public String getSign() {
            return sign;
        }

        public String getTime() {
            return time;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public boolean isSuccess(int httpStatusCode, JSONObject json) {
            // A response counts as successful only when "code" is 200 and a "result" member is
            // present.
            return new ResponseChecker().expect(Integer.valueOf(200), "code").require("result").check(json);
        }

        @Override
        public void parse(JSONObject jsonObject) {
            this.md5 = jsonObject.optString("md5");
            this.url = jsonObject.optString("url");
            // Missing fields become empty strings, and any isUpgrade value other than 1 means no
            // upgrade.
            this.upgrade = jsonObject.optInt("isUpgrade", 0) == 1;
            this.time = jsonObject.optString("time");
            this.sign = jsonObject.optString("sign");
        }
    }
}
