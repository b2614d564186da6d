/*
 * Runs server-described actions held in ActionInfo. queryEnter posts a key and stores the parsed
 * ActionInfo; start2, onResult or startFromCallback later feed that stored action into dispatch.
 * dispatch switches on the action type to show a toast or prompt, open an inner or outer link,
 * start a download, or build and launch an app Intent, recording analytics for each branch and
 * returning a numeric result code. All methods share static state, so a new start or query
 * replaces the action used by any later onResult. When an app Intent cannot be launched, the
 * action's fallback type and args go back through dispatch.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The router responsible for executing {@link ActionInfo},
 * including Intent, link, download, alert.
 */
public class ActionRouter {
    private static final String ENTER_INDEX_URL = "https://m.api.example/openapiv2/enter-index.html";
    /**
     * The action that every dispatch reads; it is replaced by start2, startFromCallback and a
     * successful queryEnter, and nothing here clears it.
     */
    private static ActionInfo sAction;
    /**
     * Code returned by dispatch; each branch overwrites it, and the app, box and unknown-type
     * paths leave whatever value was there before unless launchIntent or a fallback sets it.
     */
    private static int sResultCode;
    /**
     * True only on the startFromCallback path; it makes a download with null args load remote
     * config, and makes checkDownload prefer the config url.
     */
    private static boolean sFromCallback;
    /**
     * Set by buildIntent: true when the Intent could not be launched and the fallback ran, which
     * lets downloadApp continue even when the game box is available.
     */
    private static boolean sFallback;

    /**
     * Stores the action and runs its primary type with a fresh Intent; the returned code is
     * whatever dispatch left in sResultCode.
     */
    public static int start2(Activity context, ActionInfo action) {
        sAction = action;
        sFromCallback = false;

        return dispatch(context, new Intent(), sAction.actionType, sAction.actionArgs);
    }

    /**
     * Reruns the stored action against the currently tracked activity only when its key equals
     * expectKey, passing the given Intent so an app or box action builds on top of the returned
     * data.
     */
    public static int onResult(String expectKey, Intent data) {
        // Preset so that a key mismatch, an unknown action type, or an app launch on a dead
        // activity all return this value.
        sResultCode = 37;
        sFromCallback = false;

        // A null result Intent is replaced so dispatch and buildIntent always have one to fill.
        if (data == null) {
            data = new Intent();
        }

        if (sAction == null || !expectKey.equals(sAction.key)) {
            return sResultCode;
        }

        return dispatch(getProvider().getActivity(), data, sAction.actionType, sAction.actionArgs);
    }

    /**
     * Compares dotted numeric versions part by part and returns 1, 0 or -1, with missing trailing
     * parts counting as zero. Example: c "2.1.0" and v "2.1" share equal parts, and the extra "0"
     * is not above zero, so 0. For c "2.10" and v "2.9", 10 - 9 > 0 gives 1. An empty v gives 1,
     * so an absent minimum always passes.
     */
    private static int compareVersion(String c, String v) {
        //equivalent
        if (c.equals(v)) {
            return 0;
        }

        if (TextUtils.isEmpty(v)) {
            return 1;
        }

        String[] febArray = c.split("\\.");
        String[] ocurApkArray = v.split("\\.");
        int min = Math.min(febArray.length, ocurApkArray.length);
        int diff = 0;
        int i = 0;
        // i keeps its value after the loop, so when no part differs the tail checks below start at
        // the first part that only the longer array has.
        for (i = 0; i < min; i++) {
            diff = Integer.parseInt(febArray[i]) - Integer.parseInt(ocurApkArray[i]);
            if (diff != 0) {
                break;
            }
        }
        // All shared parts are equal; the first non-zero extra part decides which version is
        // greater.
        if (diff == 0) {
            for (int j = i; j < febArray.length; j++) {
                if (Integer.parseInt(febArray[j]) > 0) {
                    //c is greater
                    return 1;
                }
            }
            for (int j = i; j < ocurApkArray.length; j++) {
                if (Integer.parseInt(ocurApkArray[j]) > 0) {
                    //c is less
                    return -1;
                }
            }
            //equivalent
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    /**
     * Starts the Intent only on a live activity, setting code 31, applying the configured
     * transition animation and recording analytics event 45 with the raw result. A dead or null
     * activity is only logged. Any exception is printed and sent as an error report that carries
     * the Intent.
     */
    private static void launchIntent(Activity context, Intent intent) {
        try {
            if (ActivityUtils.isAlive(context)) {
                sResultCode = 31;
                context.startActivity(intent);

                AppContext.TransitionAnim anim = AppContext.transitionAnim();
                // overridePendingTransition has to follow startActivity to apply to this
                // transition.
                context.overridePendingTransition(anim.enterAnim, anim.exitAnim);

                Analytics.record(45, sAction.rawResult);
            } else if (context != null) {
                Logger.warn("use Intent Failed, activity '%s' invalid", context.getClass().getName());
            } else {
                Logger.error("use Intent Failed, null activity");
            }
        } catch (Exception e) {
            e.printStackTrace();

            new ErrorReport().tag("operate.action.launch_app")
                    .intent(intent)
                    .exception(e)
                    .source(context.getClass().getSimpleName())
                    .report();
        }
    }

    /**
     * Fills the Intent from the args JSON with action, package, an optional data uri and typed
     * extras, adds the current user's uid, access token and game client id, then either launches
     * it or falls back.
     */
    private static void buildIntent(Activity context, Intent intent, JSONObject object) {
        String action = object.optString("action");
        intent.setAction(action);

        String packageName = object.optString("package");
        intent.setPackage(packageName);

        // An empty uri leaves any data already on the Intent, such as data passed in through
        // onResult.
        String uri = object.optString("uri_data");
        if (!TextUtils.isEmpty(uri)) {
            intent.setData(Uri.parse(uri));
        }

        JSONObject extra = object.optJSONObject("extra");
        if (extra != null) {
            Iterator<String> iterator = extra.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Only Integer and Boolean values keep their type; longs, doubles and nested JSON
                // are stored as strings through optString.
                if (extra.opt(key) instanceof Integer) {
                    intent.putExtra(key, extra.optInt(key));
                } else if (extra.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extra.optBoolean(key));
                } else {
                    intent.putExtra(key, extra.optString(key));
                }
            }
        }

        // Added after the JSON extras, so any same-named keys from the args are overwritten.
        intent.putExtra("uid", getProvider().getUser().uid);
        intent.putExtra("access_token", getProvider().getUser().accessToken);
        intent.putExtra("client_id", getProvider().config().game.clientId);

        // Launching needs all three: something resolves the Intent, a game box version is
        // reported, and it is at least min_box_version. An empty minimum passes because
        // compareVersion returns 1 for it.
        String ver = AppUtils.gameBoxVersion();
        if (ActivityUtils.isResolvable(intent)
                && !TextUtils.isEmpty(ver)
                && compareVersion(ver, object.optString("min_box_version")) >= 0) {
            sFallback = false;
            // Launches on the tracked activity, not on the context passed in.
            launchIntent(getProvider().getActivity(), intent);
        } else {
            Logger.error("intent is not supported");
            // Set before dispatch so that a download fallback skips the already-installed check in
            // downloadApp.
            sFallback = true;
            dispatch(context, new Intent(), sAction.fallbackType, sAction.fallbackArgs);
        }
    }

    /**
     * Shows a loading dialog, then posts the device info and key. On success it stores the parsed
     * ActionInfo for later start2 or onResult calls and reports 0. Any failure reports 3 with the
     * message and shows a toast only for network errors. The dialog is dismissed first in both
     * cases.
     */
    public static void queryEnter(String key, final OpeResultListener callback) {
        final Dialog dialog = ProgressDialog.create(getProvider().getActivity(),
                ResUtils.getString("m4399_ope_loading"));

        Map<String, String> params = new HashMap<>();
        params.put("device", getProvider().getDeviceInfo());
        params.put("key", key);
        NetworkRequest.post().url(ENTER_INDEX_URL).addBodyParams(params)
                .execute(ActionInfo.class, new ResultCallback<ActionInfo>() {
                    @Override
                    public void onResult(AlResult<ActionInfo> result) {
                        dialog.dismiss();
                        if (result.success()) {
                            sAction = result.data();
                            callback.onResult(0, result.message());
                        } else {
                            if (result.isNetworkError()) {
                                Toaster.show(result.message());
                            }
                            callback.onResult(3, result.message());
                        }
                    }
                });
    }

    /**
     * Sets the branch's result code (36 toast, 35 popup, 32 inner link, 33 outer link, 34
     * download) and records that branch's analytics event. App and box leave the code to
     * buildIntent. An unknown type does nothing and returns the previous code. Analytics always
     * send the stored action's raw result, even when fallback args are dispatched.
     */
    private static int dispatch(final Activity activity,
            Intent intent,
            String actionType,
            JSONObject actionArgs) {
        String rawResult = sAction.rawResult;
        switch (actionType) {
            case "toast":
                sResultCode = 36;
                Toaster.show(actionArgs.optString("prompt"));

                Analytics.record(50, rawResult);
                break;
            case "popup":
                sResultCode = 35;
                showPrompt(activity, actionArgs);

                Analytics.record(49, rawResult);
                break;
            case "inner_link":
                sResultCode = 32;
                openInnerLink(activity, actionArgs);

                Analytics.record(46, rawResult);
                break;
            case "outer_link":
                sResultCode = 33;
                // Reuses the given Intent, so on the onResult path any extras it already holds
                // travel with the view Intent.
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(actionArgs.optString("url")));
                activity.startActivity(intent);

                Analytics.record(47, rawResult);
                break;
            case "download":
                sResultCode = 34;
                // A download started from the callback path with no args takes its args from
                // freshly loaded remote config, and records event 48 without the raw result.
                if (sFromCallback && actionArgs == null) {
                    RemoteConfigLoader.load(new ResultCallback<JSONObject>() {
                        @Override
                        public void onResult(AlResult<JSONObject> result) {
                            downloadApp(activity, result.data());

                            Analytics.track(48);
                        }
                    });
                } else {
                    downloadApp(activity, actionArgs);

                    Analytics.record(48, rawResult);
                }
                break;
            case "app":
            case "box":
                // buildIntent launches the Intent itself and may re-enter dispatch for the
                // fallback, which overwrites sResultCode before it is returned below.
                buildIntent(activity, intent, actionArgs);
                break;
        }

        return sResultCode;
    }

    private static ActivityTracker getProvider() {
        return ActivityTracker.getInstance();
    }

    /**
     * Stores the action and marks the callback path. On a live activity it then loads remote
     * config on the UI thread and dispatches only after the load reports back, whatever its
     * outcome. A dead activity leaves only the stored state changed.
     */
    public static void startFromCallback(final Activity activity, ActionInfo info) {
        sAction = info;
        sFromCallback = true;

        if (ActivityUtils.isAlive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RemoteConfigLoader.load(new ResultCallback<JSONObject>() {
                        @Override
                        public void onResult(AlResult<JSONObject> result) {
                            dispatch(activity, new Intent(), sAction.actionType, sAction.actionArgs);
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds a download prompt with the title, button texts and plain-text prompt from args. The
     * negative button only closes it; the positive one starts the given task and shows a running
     * toast.
     */
    private static void showCancelDialog(final Activity activity, final ManagedDownload downloadTask, JSONObject args) {
        new DownloadPromptDialog(activity, new AbsDialog.DialogBuilder().setTitle(args.optString("title"))
                .setNegativeButton(args.optString("negative_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(args.optString("positive_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (downloadTask != null) {
                            downloadTask.start();
                            Toaster.show(ResUtils.getString("m4399_download_toast_running"));
                        }
                    }
                }), args.optString("prompt")).show();
    }

    /**
     * Stops with an already-installed toast when the game box is available, unless this call comes
     * from a failed Intent fallback. A url containing ".apk" goes straight to checkDownload. Any
     * other url is resolved by ApkLinkResolver on a background thread behind a progress dialog; it
     * rewrites the url in these same args before calling checkDownload on the UI thread.
     */
    private static void downloadApp(final Activity activity, final JSONObject value) {
        if (ActivityUtils.isGameBoxAvailable() && !sFallback) {
            Toaster.show(ResUtils.getString("m4399_download_toast_install_already"));
            return;
        }

        final String link = value.optString("url");
        if (link.contains(".apk")) {
            checkDownload(activity, value);
        } else {
            final ProgressDialog dialog = new ProgressDialog(activity, ResUtils.getString("m4399_ope_loading"));
            dialog.show();

            new Thread(new ApkLinkResolver(link, value, activity, dialog)).start();
        }
    }

    /**
     * Same buttons as showCancelDialog, but the dialog is a cancelable ConfirmDialog and the
     * prompt is rendered as HTML. A null task, as showPrompt passes, makes the positive button
     * only close the dialog.
     */
    private static void showConfirmDialog(final Activity context, final ManagedDownload task, JSONObject args) {
        new ConfirmDialog(context, new AbsDialog.DialogBuilder().cancelable(true).setTitle(args.optString(
                "title"))
                .setNegativeButton(args.optString("negative_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(args.optString("positive_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (task != null) {
                            task.start();
                            Toaster.show(ResUtils.getString("m4399_download_toast_running"));
                        }
                    }
                }), Html.fromHtml(args.optString("prompt"))).show();
    }

    private static void showPrompt(Activity context, JSONObject args) {
        showConfirmDialog(context, null, args);
    }

    /**
     * Missing title, url or orientation keys are passed as empty strings, because optString
     * returns those.
     */
    private static void openInnerLink(Activity context, JSONObject args) {
        HtmlOrientation.show(context, args.optString("title"), args.optString("url"), args.optString("orientation"));
    }

    /**
     * Starts a download for the url, then picks feedback from the task's status: 8 tries to
     * install the file, 2 and 0 show fixed toasts, and any other status opens a prompt whose
     * positive button starts the task. On the callback path a non-empty url from the remote config
     * replaces the args url.
     */
    @SuppressWarnings("ConstantConditions")
    static void checkDownload(final Activity activity, final JSONObject object) {
        new DownloadHelper() {
            @Override
            protected void showDownloadToast(ManagedDownload task) {
                String res = "";

                switch (getTask(task.getUrl()).getStatus()) {
                // Downloaded
                case 8:
                    // The result of installApk picks the success toast; otherwise the open-file
                    // toast is shown.
                    res = AppUtils.installApk(task.getFilePath()) ? "m4399_download_toast_success" :
                            "m4399_download_toast_open_file";
                    break;

                // Downloading
                case 2:
                    res = "m4399_download_toast_running";
                    break;

                // Already installed
                case 0:
                    res = "m4399_download_toast_install_already";
                    break;

                default:
                    // A missing package key counts as the default package and gets the download
                    // prompt dialog; any other package gets the HTML ConfirmDialog.
                    String pkg = object.optString("package", "com.m4399.gamecenter");
                    if (pkg.equals("com.m4399.gamecenter")) {
                        showCancelDialog(activity, task, object);
                    } else {
                        showConfirmDialog(activity, task, object);
                    }
                    break;
                }

                if (!TextUtils.isEmpty(res)) {
                    Toaster.show(ResUtils.getString(res));
                }
            }
        }.startDownload(
                DownloadHelper.getTask(sFromCallback && !TextUtils.isEmpty(RemoteConfigLoader.config.optString("url")) ?
                        RemoteConfigLoader.config.optString("url") :
                        object.optString("url"))
                        .getUrl()
        );
    }

    /**
     * Parsed enter-index response. isSuccess accepts only code 200 with a non-null result. parse
     * reads the key, the action and the fallback fields from the JSON it is given.
     */
    public static class ActionInfo implements ResponseParser {
        String key;
        String actionType;
        String fallbackType;
        JSONObject actionArgs;
        JSONObject fallbackArgs;
        String rawResult;

        @Override
        public boolean isSuccess(int ret, JSONObject json) {
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            // rawResult wraps the parsed JSON under a "result" key; this string is the payload
            // that ActionRouter's analytics records send.
            JSONObject envelop = new JSONObject();
            try {
                envelop.put("result", json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            rawResult = envelop.toString();

            key = json.optString("key");
            actionType = json.optString("action_type");
            fallbackType = json.optString("fallback_type");
            // Missing args stay null; only the callback download branch of dispatch checks for
            // that.
            actionArgs = json.optJSONObject("action_args");
            fallbackArgs = json.optJSONObject("fallback_args");
        }
    }
}
