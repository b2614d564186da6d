/*
 * Shows a game protocol dialog whose content is fetched from the server. fetchProtocol optionally
 * initializes the SDK, stores the listener, and posts the device id and the last agreed version.
 * On success it shows ProtocolDialog; on a network error it shows a retry-or-quit dialog; any
 * other failure goes to the listener. Agreeing reports code 0 to the listener, posts the agreement
 * and stores the version locally. Refusing opens a confirm dialog that either shows the protocol
 * again or exits the app. The listener, the network-error flag and the retry count are static, so
 * they are shared by every call.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpUrlHandler;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;

import java.util.HashMap;

public class GameProtocolManager {
    private static final String PROTOCOL_INDEX_URL =
            "https://m.api.example/openapiv2/gameProtocol-index.html";
    private static final String PROTOCOL_AGREE_URL =
            "https://m.api.example/openapiv2/gameProtocol-agree.html";
    private static final String VERSION_KEY = "key_game_protocol_version";
    /**
     * Replaced on every fetchProtocol call; the dialog buttons always call whichever listener was
     * stored last.
     */
    static OpeResultListener listener;
    /**
     * Set by the agreement report only: true after a network error, false after success, and left
     * unchanged by other failures.
     */
    private static boolean hasNetworkError;
    /**
     * Only incremented, never reset, so retryFetch acts at most three times per process.
     */
    private static int retryCount = 0;

    /**
     * Protocol dialog built from one fetch result; the buttons and the confirm flow reuse that
     * result instead of fetching again.
     */
    private static class ProtocolDialog extends ActionDialog {
        private final String protocolUrl;

        private ProtocolDialog(final Activity activity, final AlResult<ProtocolData> result) {
            super(activity, new AbsDialog.DialogBuilder()
                    .layout(ResUtils.layoutId("m4399_ope_game_procotol_dialog"))
                    .setTitle(result.data().title)
                    .setPositiveButton(result.data().agreeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Agreeing reports code 0 with the agree text as the message, then
                            // posts the agreement before the dialog closes.
                            listener.onResult(0, result.data().agreeText);
                            reportAgreement(result.data().version);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(result.data().refuseText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The same result is passed on, so choosing to reconsider in the
                            // confirm dialog rebuilds this dialog from the same data without a new
                            // request.
                            showProtocolConfirm(activity, result);
                        }
                    }));

            protocolUrl = result.data().url;

            // initView needs the owner activity to dispatch link clicks.
            setOwnerActivity(activity);
        }

        @Override
        protected void initView() {
            AlignTextView contents = findViewById(ResUtils.id("m4399_ope_protocol_id_atv_content"));
            contents.setContent(protocolUrl, ResUtils.colorId("m4399_ope_color_666666"), 2.0f, 14);
            // Clicks on links inside the content are routed through JumpUrlHandler with the URL
            // that was clicked.
            contents.setOnALabelClick(new ResultCallback<String>() {
                @Override
                public void onResult(AlResult<String> result) {
                    JumpUrlHandler.dispatchUrl(getOwnerActivity(), this, result.data());
                }
            });
        }
    }

    public static void show(Activity activity, OperateConfig config, OpeResultListener cb) {
        // Passes no dialog, so a network error on this path opens the network error dialog.
        fetchProtocol(activity, config, cb, null);
    }

    /**
     * Posts the agreed version for this device and user, and stores the version locally as soon as
     * the request is sent, whatever its outcome.
     */
    private static void reportAgreement(int version) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", ActivityTracker.getInstance().deviceId());
        params.put("version", String.valueOf(version));
        params.put("uid", ActivityTracker.getInstance().getUser().uid);

        NetworkRequest.post()
                .url(PROTOCOL_AGREE_URL)
                .addBodyParams(params)
                .execute(new ResultCallback<NetworkResponse>() {
                    @Override
                    public void onResult(AlResult<NetworkResponse> result) {
                        if (result.success()) {
                            hasNetworkError = false;
                        } else if (result.isNetworkError()) {
                            hasNetworkError = true;
                            // A network error retries only once retryFetch has already run, so the
                            // first report made from the agree button does not retry on its own.
                            // After that, each failed report calls retryFetch again until
                            // retryCount reaches 3.
                            if (retryCount > 0) {
                                retryFetch();
                            }
                        }
                    }
                });
        Preferences.putInt2(VERSION_KEY, version);
    }

    /**
     * Retry is handled by RetryClickListener with the same activity and config; quit dismisses the
     * dialog and exits the app.
     */
    private static void showNetworkErrorDialog(final Activity activity, final OperateConfig config) {
        new NetworkErrorDialog(activity, new AbsDialog.DialogBuilder()
                .setPositiveButton(ResUtils.stringId("m4399_ope_retry"),
                        new RetryClickListener(activity, config))
                .setNegativeButton(ResUtils.stringId("m4399_ope_quit_game"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AppUtils.exitApp(activity);
                            }
                        }))
                .show();

    }

    /**
     * When dialog is non-null it is dismissed once a success or non-network result arrives. On a
     * network error it is left open and no second error dialog is shown.
     */
    static void fetchProtocol(final Activity activity, final OperateConfig config, final OpeResultListener cb,
                              final DialogInterface dialog) {

        // A null config skips SDK initialization and only fetches again.
        if (config != null) {
            SdkInitializer.init(activity, config);
        }
        listener = cb;

        HashMap<String, String> params = new HashMap<>();
        params.put("device", ActivityTracker.getInstance().deviceId());
        // Sends 0 when no version has been stored yet.
        params.put("version", String.valueOf(Preferences.getInt(VERSION_KEY, 0)));

        NetworkRequest.post()
                .url(PROTOCOL_INDEX_URL)
                .addBodyParams(params)
                .execute(ProtocolData.class, new ResultCallback<ProtocolData>() {
                    @Override
                    public void onResult(final AlResult<ProtocolData> result) {
                        if (result.success()) {
                            new ProtocolDialog(activity, result).show();

                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } else if (result.isNetworkError()) {
                            if (dialog == null) {
                                showNetworkErrorDialog(activity, config);
                            }
                            // The listener is not called on a network error; the flow waits for a
                            // retry or quit from the error dialog.
                            return;
                        } else {
                            // A server-side failure skips the dialog and passes the server code
                            // and message to the listener.
                            listener.onResult(result.code(), result.message());

                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }
                });
    }

    /**
     * Confirm dialog shown after refusing: agreeing again reopens the protocol dialog, refusing
     * again exits the app.
     */
    private static void showProtocolConfirm(final Activity activity, final AlResult<ProtocolData> result) {
        new ConfirmDialog(activity, new AbsDialog.DialogBuilder()
                .setTitle(result.data().confirmTitle)
                .setPositiveButton(result.data().confirmAgreeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        new ProtocolDialog(activity, result).show();
                    }
                })
                .setNegativeButton(result.data().confirmRefuseText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        AppUtils.exitApp(activity);
                    }
                }))
                .show();
    }

    public static void retryFetch() {
        // Does nothing unless the last agreement report failed with a network error and fewer than
        // three retries have run.
        if (hasNetworkError && retryCount < 3) {
            reportAgreement(Preferences.getInt(VERSION_KEY, 0));  //上报过程会调用fetch
            retryCount ++;
        }
    }
}
