/*
 * Runs face-verification popups as a chain of dialogs. Each button maps to an FvAction whose type
 * string handleAction dispatches on, and most branches dismiss the current dialog together with
 * the dialog beneath it (lastDialog). face_detect starts verification through OperateFacade2 with
 * an FvPayCallback; its outcome is looked up through FVStatusProvider and fed back into showPopup,
 * so popups can follow one another. While a showPopup dialog is visible, a user observer fails the
 * callback on a user change and the FAB stays hidden, and only some closing branches show it
 * again. Paths such as pop_back, go_to_gamebox and switch_account never call the callback.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.account.AccountResults;
import cn.m4399.operate.antiaddiction.anti.AgaVerifier;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FVNarrativeDialog;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.fv.FvAction;
import cn.m4399.operate.fv.FvNarrative;
import cn.m4399.operate.fv.FvPopupData;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * The face-verification popups before a payment (RechargeManager): show is the popup of codes
 * 11320 and 11321 (RechargeManager's showDeliveryDialog), whose callback succeeds when the payment
 * may go on; showIntercept is the popup of code 11323 (RechargeManager's showRetryDialog), whose
 * callback fails when the player leaves it. Both take the server's answer as JSON: show reads a
 * popup (title, message, positive, negative, close, link and service) with the narrative its
 * link names, showIntercept its content, tips, detail link and two actions.
 */
public class FvDialogController {

    /**
     * The narrative is read from the JSON sub-object whose key is the link action's showKey, and
     * any new_popups button on this popup shows that narrative; isPaymentSuccess starts as false.
     */
    public void show(final Activity activity,
                     JSONObject jsonObject,
                     final ResultCallback<Void> callback) {
        FvPopupData popup = new FvPopupData();
        popup.parse(jsonObject);

        FvNarrative narrative = new FvNarrative();
        narrative.parse(jsonObject.optJSONObject(popup.linkAction.showKey));

        showPopup(activity, popup, narrative, false, callback);
    }

    /**
     * handleClose knows only exit_popup and kill_process, so any other action type on either
     * button leaves the dialog open and the callback uncalled.
     */
    public void showIntercept(final Activity activity,
                              JSONObject jsonObject,
                              final ResultCallback<Void> callback) {
        final InterceptEntity interceptEntity = new InterceptEntity();
        interceptEntity.parse(jsonObject);
        new InterceptDialog(activity, interceptEntity,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleClose(interceptEntity.positiveAction.type, dialog, callback);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleClose(interceptEntity.negativeAction.type, dialog, callback);
                    }
                }).show();
    }

    /**
     * Package-private so FvPayResultCallback can re-enter with a verification outcome.
     * isPaymentSuccess is carried through handleAction and finally decides what exit_popup
     * reports. Every popup button passes null as lastDialog, so from a popup only the popup itself
     * closes.
     */
    void showPopup(final Activity activity,
                   final FvPopupData popup,
                   final FvNarrative narrative,
                   final boolean isPaymentSuccess,
                   final ResultCallback<Void> callback) {
        final FVBaseDialog dialog = new FVBaseDialog(activity, popup,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleAction(activity, (FVBaseDialog) dialog,
                                null, popup.positiveAction, narrative, isPaymentSuccess, callback);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleAction(activity, (FVBaseDialog) dialog,
                                null, popup.negativeAction, narrative, isPaymentSuccess, callback);
                    }
                });
        // View listeners do not receive the dialog, so the close and link handlers use the
        // captured dialog instead.
        dialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction(activity, dialog,
                        null, popup.closeAction, narrative, isPaymentSuccess, callback);
            }
        }).setLinkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction(activity, dialog,
                        null, popup.linkAction, narrative, isPaymentSuccess, callback);
            }
        }).setServiceListener(new View.OnClickListener() {
            // Opens the customer service page full-screen and leaves the popup open.
            @Override
            public void onClick(View v) {
                HtmlFullScreenFragment54.builder()
                        .fragment(CustomerServiceFragment.class)
                        .title(ResUtils.stringId("m4399_ope_index_customer_service_web_title"))
                        .url(popup.service.url).start(activity, OperateActivity.class);
            }
        });

        // Each showing registers a fresh observer and replaces the dismiss listener, so a popup
        // re-shown by pop_back still holds one observer at a time.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // Close it once the user changes; released when the popup is dismissed.
                final Observer observer = new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        // A user change reports failure with code 3 and dismisses the popup.
                        if (arg instanceof UserModel) {
                            callback.onResult(new AlResult<Void>(3,
                                    false,
                                    ResUtils.stringId("m4399_ope_user_invalid")));
                            // Dismissing fires the dismiss listener below, which unregisters this
                            // observer.
                            dialog.dismiss();
                        }
                    }
                };
                ActivityTracker.getInstance().addUserObserver(observer);
                ((Dialog) dialog).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        ActivityTracker.getInstance().removeUserObserver(observer);
                    }
                });

                // Hide FAB while this dialog is shown
                ActivityTracker.getInstance().fabController().onShow(FabController.ShowSource.FV);
            }
        });
        dialog.show();
    }

    /**
     * Handle the fv actions.
     *
     * <ul>
     * <li>switch_account: Switch account, and close both dialogs on success</li>
     * <li>exit_game: Inform the developer through the callback, then log out</li>
     * <li>kill_process: Force the game exit immediately</li>
     * <li>pop_back: Dismiss this dialog and show the last one again</li>
     * <li>fv_exit_popup: Close both dialogs and report success</li>
     * <li>exit_popup: Refresh the user, then close both dialogs</li>
     * <li>new_popups: Display the narrative dialog</li>
     * <li>go_to_gamebox: Open the game box</li>
     * <li>wssfxx: Open the anti-addiction verification and close both dialogs</li>
     * <li>face_detect: Start the verification with the action's data</li>
     * </ul>
     */
    private void handleAction(final Activity activity,
                              final Dialog popup,
                              final Dialog lastDialog,
                              FvAction action,
                              FvNarrative narrative,
                              boolean isPaySuccessful,
                              final ResultCallback<Void> callback) {
        // Unknown action types fall to default and leave the dialog open.
        switch (action.type) {
            // The current dialog is passed to showNarrative as the narrative's lastDialog before
            // being dismissed, so pop_back on the narrative can show it again.
            case "new_popups":
                showNarrative(activity, popup, narrative, isPaySuccessful, callback);
                dismissBoth(popup, lastDialog);
                break;
            case "switch_account":
                switchAccount(activity, popup, lastDialog);
                break;
            // The failure is reported before logging out, so the caller hears of it before the
            // user is cleared.
            case "exit_game":
                callback.onResult(new AlResult<Void>(3,
                        false,
                        ResUtils.stringId("m4399_ope_user_invalid")));
                logoutAndClose(activity, popup, lastDialog);
                break;
            // Stops the anti-addiction manager before killing the process; the callback is never
            // called.
            case "kill_process":
                ActivityTracker.getInstance().getAntiManager().stop();
                AppUtils.killProcess(ActivityTracker.getInstance().context());
                break;
            // The only branch that reports OK without refreshing the user; it also shows the FAB
            // again.
            case "fv_exit_popup":
                callback.onResult(AlResult.OK);
                dismissBoth(popup, lastDialog);

                ActivityTracker.getInstance().fabController().show(FabController.ShowSource.FV);
                break;
            // Both null checks matter, because popup buttons pass null as lastDialog.
            case "pop_back":
                if (popup != null) {
                    popup.dismiss();
                }
                if (lastDialog != null) {
                    lastDialog.show();
                }
                break;
            // The current dialog goes along so FvPayCallback can later hand it to
            // FVStatusProvider.
            case "face_detect":
                startPay(activity, popup, action, narrative, callback);
                break;
            // Launches from the tracked current activity rather than the argument and leaves every
            // dialog open.
            case "go_to_gamebox":
                new GameBoxLauncher()
                        .openForums()
                        .launchHtmlDialog(ActivityTracker.getInstance().getActivity());
                break;
            case "wssfxx":
                AgaVerifier.open(activity);
                dismissBoth(popup, lastDialog);
                break;
            // Closing waits until the user refresh has answered.
            case "exit_popup":
                refreshAndVerify(activity, popup, lastDialog, isPaySuccessful, callback);
                break;
            default:
                break;
        }
    }

    /**
     * With an empty action.extra no verification starts; the maintain status popup is queried and
     * shown instead, with isPaymentSuccess false. Otherwise, a progress dialog is shown and
     * verification is launched with the game client id, the user's uid and extra. FvPayCallback
     * later dismisses the progress dialog.
     */
    private void startPay(final Activity activity,
                          final DialogInterface dialogInterface,
                          final FvAction action,
                          final FvNarrative narrative,
                          final ResultCallback<Void> callback) {
        if (TextUtils.isEmpty(action.extra)) {
            FVStatusProvider.query(dialogInterface,
                    FVStatusProvider.Key.maintain.name(),
                    FVStatusProvider.Type.pay.type,
                    new ResultCallback<FvPopupData>() {
                        @Override
                        public void onResult(AlResult<FvPopupData> result) {
                            showPopup(activity, result.data(), narrative, false, callback);
                        }
                    });
            return;
        }
        final ProgressDialog progressDialog = ProgressDialog.create(activity, ResUtils.stringId("m4399_ope_loading"));
        OperateFacade2.launchWithAppId(activity,
                ActivityTracker.getInstance().config().game.clientId,
                ActivityTracker.getInstance().getUser().uid,
                action.extra,
                new FvPayCallback(this,
                        progressDialog, dialogInterface,
                        activity, narrative, callback));
    }

    /**
     * Clears the user and logs out, closes the dialogs, stops the anti-addiction manager and
     * finally broadcasts a close to HTML dialogs.
     */
    private void logoutAndClose(Activity activity, Dialog popup, Dialog lastDialog) {
        SdkInitializer.onUserChanged(false, new User());
        OperateCenter.getInstance().logout();

        dismissBoth(popup, lastDialog);

        ActivityTracker.getInstance().getAntiManager().stop();

        HtmlDialogHelper.sendCloseBroadcast(activity);
    }

    /**
     * exit_popup here reports BAD, unlike the popup path, where exit_popup refreshes the user.
     */
    private void handleClose(String action,
                             DialogInterface dialog,
                             final ResultCallback<Void> callback) {
        switch (action) {
            case "exit_popup":
                callback.onResult(AlResult.BAD);
                dialog.dismiss();
                break;
            case "kill_process":
                ActivityTracker.getInstance().getAntiManager().stop();
                AppUtils.killProcess(ActivityTracker.getInstance().context());
                break;
            default:
                break;
        }
    }

    /**
     * Either argument may be null, since popups pass null as lastDialog.
     */
    private void dismissBoth(DialogInterface dialog1, DialogInterface dialog2) {
        if (dialog1 != null) {
            dialog1.dismiss();
        }
        if (dialog2 != null) {
            dialog2.dismiss();
        }
    }

    /**
     * Narrative buttons pass the narrative dialog as popup and the earlier popup as lastDialog, so
     * dismissBoth closes both. No user observer or FAB hiding is set up here, since those belong
     * to showPopup's onShow.
     */
    private void showNarrative(final Activity activity,
                               final Dialog lastDialog,
                               final FvNarrative narrative,
                               final boolean isPaymentSuccess,
                               final ResultCallback<Void> callback) {
        new FVNarrativeDialog(activity,
                narrative,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        handleAction(activity, (FVNarrativeDialog) dialog, lastDialog,
                                narrative.positiveAction, narrative, isPaymentSuccess, callback);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        handleAction(activity, (FVNarrativeDialog) dialog, lastDialog,
                                narrative.negativeAction, narrative, isPaymentSuccess, callback);
                    }
                }).show();
    }

    /**
     * Refreshes the user behind a progress dialog. A failed login only shows a toast and keeps the
     * dialogs open. Otherwise the dialogs close and the outcome depends on authorization. An
     * authorized user finishes login and gets OK when the payment succeeded, or code 3 with the
     * preconditions message when it did not. A user who is not authorized and needs no reauth gets
     * code 3 with the server message. A required reauth reports nothing. Example: after
     * verification code 200, isPaymentSuccess is true, so an authorized refresh reports OK.
     */
    private void refreshAndVerify(final Activity activity,
                                  final DialogInterface dialog1,
                                  final Dialog dialog2,
                                  final boolean isPaymentSuccess,
                                  final ResultCallback<Void> callback) {
        final ProgressDialog progressDialog = ProgressDialog.create(activity, ResUtils.stringId("m4399_ope_loading"));
        ActivityTracker.getInstance().getAntiManager().refresh(ActivityTracker.getInstance().getUser(), true, false,
                new ResultCallback<LoginData>() {
                    @Override
                    public void onResult(AlResult<LoginData> result) {
                        progressDialog.dismiss();

                        if (AccountResults.isLoginFailed(result)) {
                            Toaster.show(result.message());
                        } else {
                            dismissBoth(dialog1, dialog2);
                            if (AccountResults.isAuthorized(result)) {
                                AccountResults.finishLogin();
                                callback.onResult(isPaymentSuccess ? AlResult.OK :
                                        new AlResult<Void>(3,
                                                false,
                                                ResUtils.stringId("m4399_ope_fv_preconditions")));
                            } else if (!AccountResults.isReauthRequired(result)) {
                                callback.onResult(new AlResult<Void>(3,
                                        false, result.message()));
                            }

                            // Every non-failed outcome restarts the anti-addiction manager and
                            // shows the FAB again.
                            ActivityTracker.getInstance().getAntiManager().start();
                            ActivityTracker.getInstance().fabController().show(FabController.ShowSource.FV);
                        }
                    }
                });
    }

    /**
     * A successful user result closes both dialogs and shows the FAB. Success on the second
     * callback only shows the FAB. A failure leaves the dialogs open, and the controller's
     * callback is never called.
     */
    private void switchAccount(Activity activity, final DialogInterface dialog1, final DialogInterface dialog2) {
        AccountLauncher.startLoginWithRetry(activity,
                25,
                new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> result) {
                        if (result.success()) {
                            dismissBoth(dialog1, dialog2);

                            ActivityTracker.getInstance().fabController().show(FabController.ShowSource.FV);
                        }
                    }
                },
                new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        if (result.success()) {
                            ActivityTracker.getInstance().fabController().show(FabController.ShowSource.FV);
                        }
                    }
                });
    }
}
