/*
 * Gathers the account entry points used by the rest of the SDK, mostly as thin forwards to the
 * LoginManager and ActivityTracker singletons. The three start methods share one shape: they ask
 * LoginManager.queryLabelIndex for agreement info and pass a callback that either shows an
 * AgreementDialog first or goes straight on to login, a retrying account switch or a direct
 * account switch. Server errors are filtered by code. Only codes 606 to 609 reach the toast path,
 * which runs on the activity's UI thread and closes HTML dialogs and logs out before showing the
 * message. Code 104 also adds an exit prompt.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.User;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.json.JSONArray;

public class AccountLauncher {
    public final static int ACTION_LOGIN = 1;
    public final static int ACTION_REGISTER = 10;
    public final static int ACTION_BIND_PHONE = 20;
    public final static int ACTION_RESET_PASSWORD = 21;
    public final static int ACTION_CHANGE_PASSWORD = 22;
    public final static int ACTION_REAUTH = 23;
    public final static int ACTION_VERIFY = 24;
    public final static int ACTION_QUICK_LOGIN = 25;

    /**
     * Used with String.matches, which must match the whole string, so only strings made of one or
     * more ASCII digits pass.
     */
    private final static String DIGITS_PATTERN = "[0-9]+";

    public static void clearSession() {
        ActivityTracker.getInstance().reset();
    }

    /**
     * Shows the agreement dialog if one is returned, then starts login with callback.
     */
    public static void startLogin(final Activity activity, final int action, final ResultCallback<UserModel> consumer) {
        // AuthAgreementCallback decides what happens once the agreement query answers: a dialog
        // before login, or login at once if the query fails.
        LoginManager.getInstance().queryLabelIndex(new AuthAgreementCallback(activity, action, consumer));
    }

    /**
     * Same as startLogin, but the callbacks end in LoginManager.switchAccount, which also receives
     * retryConsume.
     */
    public static void startLoginWithRetry(final Activity activity, final int action,
            final ResultCallback<UserModel> consumer, final ResultCallback<Void> retryConsume) {
        LoginManager.getInstance().queryLabelIndex(new AuthAgreementPairCallback(activity, action, consumer, retryConsume));
    }

    /**
     * The callbacks end in LoginManager.switchAccountDirect instead of login.
     */
    public static void startAlternateLogin(final Activity activity, final int action, final ResultCallback<UserModel> consumer) {
        LoginManager.getInstance().queryLabelIndex(new AuthAgreementRetryCallback(activity, action, consumer));
    }

    public static void loginWithModel(Activity activity, UserModel model, int action, ResultCallback<UserModel> consumer) {
        LoginManager.getInstance().loginWithModel(activity, model, action, consumer);
    }

    /**
     * Changing server.
     */
    public static void changeServer(String server) {
        // Rejects "0", anything with a non-digit such as "12a", and anything longer than ten
        // characters such as "12345678901", while "007" passes; server must be non-null, because
        // matches is called on it once the "0" check fails.
        if ("0".equals(server) || !server.matches(DIGITS_PATTERN) || server.length() > 10) {
            Toaster.show(ResUtils.getString("m4399_ope_api_account_server_error"));
            return;
        }

        // Only the user object held by ActivityTracker is updated here.
        ActivityTracker.getInstance().getUser().setServer(server);
    }

    public static void setNeedAgree(boolean needAgree) {
        // The call is a logout, with the flag passed on to LogoutHelper.
        LogoutHelper.logout(needAgree);
    }

    public static void showServerError(final Activity activity, int code, String msg, JSONArray buttons) {
        // Before ActivityTracker is initialised every server error is ignored, including the exit
        // prompt below.
        if (!ActivityTracker.getInstance().isInited()) {
            return;
        }

        // For code 104, buttons must hold an object at index 0, since its "name" field labels the
        // only button and optJSONObject returns null otherwise.
        if (code == 104) {
            // Runs the 606 path with an empty message first, so open HTML dialogs are closed and
            // the user is logged out before the exit prompt appears.
            showErrorOnUi(activity, 606, "");

            ConfirmDialog dialog = new ConfirmDialog(activity,
                    new AbsDialog.DialogBuilder()
                            .message(msg)
                            .setPositiveButton(buttons.optJSONObject(0).optString("name"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // This builder gives the prompt no other button, so
                                            // answering it means leaving the app.
                                            AppUtils.exitApp(activity);
                                        }
                                    }));
            dialog.show();
        } else {
            showErrorOnUi(activity, code, msg);
        }
    }

    /**
     * Codes other than 606 to 609 are dropped without any feedback; for example, code 500 with a
     * message shows nothing.
     */
    public static void showErrorOnUi(Activity activity, int code, String msg) {
        boolean notify = code == 606
                || code == 607
                || code == 608
                || code == 609;
        if (notify) {
            activity.runOnUiThread(new ShowErrorRunnable(activity, msg));
        }
    }

    public static User currentUser() {
        return ActivityTracker.getInstance().getUser().toUser();
    }

    static class ShowErrorRunnable implements Runnable {
        private final Activity activity;
        private final String msg;

        ShowErrorRunnable(Activity activity, String msg) {
            this.activity = activity;
            this.msg = msg;
        }

        @Override
        public void run() {
            // Order matters: open HTML dialogs are closed and the session is logged out with
            // needAgree false before the message is toasted.
            HtmlDialogHelper.sendCloseBroadcast(activity);
            setNeedAgree(false);
            Toaster.show(msg);
        }
    }
}
