/*
 * Drives the real-name and play-time popups: each show method checks that the tracked activity is
 * alive, closes the current dialog or bubble, then records and shows a new one. Button clicks
 * become FvAction or ButtonInfo values, and dispatchAction routes them by type string to logout,
 * refresh, account switch, face verification, process kill or another popup. Popups chain through
 * a shared map: an action's showKey names the next entry, and that entry's runtime class picks the
 * dialog to build. Callers pass the clicked dialog as dialogShell and an optional dialogWeb behind
 * it, so pop_back can reopen the earlier popup.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.ButtonInfo;
import cn.m4399.operate.FaceVerifyCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateFacade2;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.User;
import cn.m4399.operate.AgaPopupData;
import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.InfoData;
import cn.m4399.operate.LoginData;
import cn.m4399.operate.LoginTipData;
import cn.m4399.operate.RouterData;
import cn.m4399.operate.TipData;
import cn.m4399.operate.VisitorData;
import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.account.AccountResults;
import cn.m4399.operate.component.Banner;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FVNarrativeDialog;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.fv.FvAction;
import cn.m4399.operate.fv.FvBubbleBuilder;
import cn.m4399.operate.fv.FvBubbleData;
import cn.m4399.operate.fv.FvNarrative;
import cn.m4399.operate.fv.FvPopupData;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Map;

/**
 * 负责管理在实名、防沉迷过程中用到的 Dialog。
 */
class AntiDialogManager {
    /**
     * 当前显示的弹窗
     */
    private Dialog dialog;
    /**
     * The current bubble. It is package-visible because BubbleCallback hands it to JumpUrlHandler,
     * and showBubble and showFvBubble replace it rather than stack a second one.
     */
    Banner bubble;
    /**
     * Non-null only while a tip dialog is open; showTipDialog ignores calls until dismissTipDialog
     * clears it.
     */
    private TipDialog tipDialog;
    /**
     * Receives the popups routed through showByKey and the exit notifications from the exit
     * actions.
     */
    private final AntiListener listener;
    /**
     * When querying FVStatusProvider, picks the login type over the play type.
     */
    private boolean loginMode;
    /**
     * Loading indicator for the refresh in exitPopup, rebuilt whenever the tracked activity
     * differs from its owner.
     */
    private ProgressDialog loadingDialog;
    /**
     * Set lazily by dismissCurrent to 100dp in pixels, for example 200 at a density of 2.0; zero
     * until the first call.
     */
    private int bubbleWidth;

    /**
     * Loading indicator shown while face verification runs in checkFvStatus, rebuilt per activity
     * like loadingDialog.
     */
    private ProgressDialog progressDialog;

    AntiDialogManager(final AntiListener listener) {
        this.listener = listener;
    }

    /**
     * Set this before any face action runs, because checkFvStatus reads it when it builds each
     * query.
     */
    void setLoginMode(boolean loginMode) {
        this.loginMode = loginMode;
    }

    /**
     * Closes the current dialog, all bubbles and the tip dialog. Any exception is printed and
     * swallowed, so a failure in an earlier step skips the later ones without reaching the caller.
     */
    public void dismissAll() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (bubble != null) {
                bubble.dismissAll();
            }
            dismissTipDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only closes the tip dialog; the current dialog and bubble stay on screen.
     */
    public void dismiss() {
        dismissTipDialog();
    }

    /**
     * A call made while a tip is already open is dropped. When the tip reports a result, it is
     * closed and data.nextKey is looked up in map to chain the next popup.
     */
    public void showTipDialog(final TipData data, final Map<String, Object> map) {
        if (tipDialog == null) {
            tipDialog = new TipDialog(ActivityTracker.getInstance().getActivity(), data, new ResultCallback<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    dismissTipDialog();
                    showByKey(map, data.nextKey);
                }
            });
            tipDialog.show();
        }
    }

    /**
     * Clearing the field after dismissal lets the next showTipDialog create a fresh dialog.
     */
    private void dismissTipDialog() {
        try {
            if (tipDialog != null) {
                tipDialog.dismiss();
                tipDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the next popup through the listener instead of showing it here, except VisitorData,
     * which is shown directly with no earlier dialog to return to. A null map or a missing key
     * does nothing.
     */
    private void showByKey(final Map<String, Object> map, String showKey) {
        final Activity activity = ActivityTracker.getInstance().getActivity();
        if (map == null || !map.containsKey(showKey)) {
            return;
        }

        // The value's runtime class picks the route; a value of any other type is ignored.
        Object value = map.get(showKey);
        if (value instanceof InfoData) {
            ActivityTracker.getInstance().getAntiManager().setDialogShowing(true);
            listener.onInfo((InfoData) value, map);
        } else if (value instanceof BubbleInfo) {
            listener.onBubble((BubbleInfo) value, map);
        } else if (value instanceof VisitorData) {
            ActivityTracker.getInstance().getAntiManager().setDialogShowing(true);
            showVisitorDialog(activity, null, map, (VisitorData) value);
        } else if (value instanceof AgaPopupData) {
            ActivityTracker.getInstance().getAntiManager().setDialogShowing(true);
            listener.onAgaPopup((AgaPopupData) value, map);
        } else if (value instanceof LoginTipData) {
            ActivityTracker.getInstance().getAntiManager().setDialogShowing(true);
            listener.onLoginTip((LoginTipData) value, map);
        }
    }

    /**
     * Builds a visitor dialog whose two buttons run the data's actions. The clicked
     * DialogInterface is cast back to VisitorDialog so the action can dismiss it, and dialogWeb is
     * carried along for pop_back. The dialog field never holds it, so dismissCurrent does not
     * close it.
     */
    private void showVisitorDialog(final Activity activity, final Dialog dialogWeb, final Map<String, Object> map,
                                          final VisitorData data) {
        new VisitorDialog(activity, data,
                new AbsDialog.DialogBuilder().layout(ResUtils.layoutId("m4399_ope_aga_visitor_dialog"))
                        .width(ResUtils.dimenId("m4399_ope_dialog_width_big"))
                        .setPositiveButton(data.positiveText(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface _dialog, int which) {
                                performButtonAction(activity, (VisitorDialog) _dialog, dialogWeb, data.positiveAction(), map);
                            }
                        })
                        .setNegativeButton(data.negativeText(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface _dialog, int which) {
                                performButtonAction(activity, (VisitorDialog) _dialog, dialogWeb, data.negativeAction(), map);
                            }
                        })).show();
    }

    /**
     * 无论是防沉迷相关 dialog 还是实名相关 dialog，点击按钮后均会执行对应的动作
     */
    private void performButtonAction(final Activity activity, final Dialog dialogShell, final Dialog dialogWeb, FvAction action, final Map<String, Object> map) {
        // Action clicks pass action.extra as the face verification parameter and 25 as gotoType,
        // which only switch_account reads.
        dispatchAction(activity, dialogShell, dialogWeb, action.type, action.showKey, action.extra, map, 25);
    }

    private void performBubbleAction(final Activity activity, final Dialog dialogShell, final Dialog dialogWeb, ButtonInfo buttonInfo, final Map<String, Object> map) {
        // Bubble buttons carry no extra, so face_detect falls back to the maintenance query;
        // gotoType is 23 on this path.
        dispatchAction(activity, dialogShell, dialogWeb, buttonInfo.type, buttonInfo.showKey, null, map, 23);
    }

    /**
     * Maps the action type string to its effect; unknown types do nothing. dialogShell is the
     * dialog that was clicked and dialogWeb the one behind it, and either may be null.
     */
    private void dispatchAction(final Activity activity, final Dialog dialogShell, final Dialog dialogWeb, String type, String showKey, String credentials, final Map<String, Object> map, int gotoType) {
        /* 根据 type 处理点击动作 */
        switch (type) {
            case "exit_game":
                logoutAndExit(activity, dialogShell, dialogWeb);
                break;
            case "exit_popup":
                exitPopup(activity, dialogShell, dialogWeb, map);
                break;
            case "new_popups":
                // The clicked dialog becomes the new popup's dialogWeb, so pop_back there reopens
                // it. The new popup is shown first, so dismissing both afterwards does not close
                // it.
                showPopupByKey(activity, dialogShell, map, showKey);
                dismissBoth(dialogShell, dialogWeb);
                break;
            case "switch_account":
                switchAccount(activity, dialogShell, dialogWeb, gotoType);
                break;
            case "kill_process":
                // 退出游戏进程
                ActivityTracker.getInstance().getAntiManager().stop();
                AppUtils.killProcess(ActivityTracker.getInstance().getActivity());
                break;
            case "face_detect":
                // 人脸识别界面
                checkFvStatus(dialogShell, credentials, map);
                break;
            case "pop_back":
                // 回退到上一个窗口
                if (dialogShell != null) {
                    dialogShell.dismiss();
                }
                if (dialogWeb != null) {
                    dialogWeb.show();
                }
                break;
            case "fv_exit_popup":
                // Unlike exit_popup, this exits at once, without refreshing the login state first.
                listener.onExit(map);
                dismissBoth(dialogShell, dialogWeb);
                AccountResults.finishLogin();
                ActivityTracker.getInstance().fabController().show(FabController.ShowSource.FV);
                break;
            case "go_to_gamebox":
                // 跳转到游戏盒
                new GameBoxLauncher().openForums().launchHtmlDialog(ActivityTracker.getInstance().getActivity());
                break;
            case "wssfxx":
                // Also leaves both dialogs open.
                AgaVerifier.open(activity);
                break;
            default:
                break;
        }
    }

    /**
     * The SDK is told the user is now an empty User before the remote logout. The popups then
     * close, the anti manager stops, and the HTML dialogs receive the close broadcast.
     */
    private void logoutAndExit(final Activity activity, final Dialog dialogShell, final Dialog dialogWeb) {
        SdkInitializer.onUserChanged(false, new User());
        // 清除远程记录
        OperateCenter.getInstance().logout();
        // 清除 popup
        dismissBoth(dialogShell, dialogWeb);
        ActivityTracker.getInstance().getAntiManager().stop();
        HtmlDialogHelper.sendCloseBroadcast(activity);
    }

    private void switchAccount(Activity activity, final Dialog dialogShell, final Dialog dialogWeb, int gotoType) {
        // On success, the first callback, which carries the chosen user, closes both dialogs and
        // re-shows the floating button. The second callback only re-shows the button and leaves
        // the dialogs open.
        AccountLauncher.startLoginWithRetry(activity, gotoType, new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (result.success()) {
                    dismissBoth(dialogShell, dialogWeb);
                    ActivityTracker.getInstance().fabController().show(FabController.ShowSource.FV);
                }
            }
        }, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    ActivityTracker.getInstance().fabController().show(FabController.ShowSource.FV);
                }
            }
        });
    }

    /**
     * Refreshes the current user's login state behind a loading dialog before leaving the popup.
     * On a failed login the message is toasted and the dialogs stay open. Otherwise the listener
     * is told, the dialogs close, login finishes if authorized, the anti manager restarts and the
     * floating button returns.
     */
    private void exitPopup(Activity activity, final Dialog dialogShell, final Dialog dialogWeb, final Map<String, Object> map) {
        // Created once and reused on later calls while the activity stays the same.
        if (this.loadingDialog == null || loadingDialog.getOwnerActivity() != activity) {
            loadingDialog = new ProgressDialog(activity, ResUtils.getString("m4399_ope_loading"));
        }
        loadingDialog.show();
        ActivityTracker.getInstance().getAntiManager().refresh(ActivityTracker.getInstance().getUser(), true, false, new ResultCallback<LoginData>() {
            @Override
            public void onResult(AlResult<LoginData> result) {
                // Dismissed first in the callback, so the loading dialog goes away whatever the
                // result.
                loadingDialog.dismiss();
                if (AccountResults.isLoginFailed(result)) {
                    Toaster.show(result.message());
                    return;
                }
                listener.onExit(map);
                // 清除 popup
                dismissBoth(dialogShell, dialogWeb);
                if (AccountResults.isAuthorized(result)) {
                    AccountResults.finishLogin();
                }
                ActivityTracker.getInstance().getAntiManager().start();
                ActivityTracker.getInstance().fabController().show(FabController.ShowSource.FV);
            }
        });
    }

    /**
     * Closes both dialogs and tolerates null for either; used by actions that end the current
     * popup together with the one behind it.
     */
    private void dismissBoth(Dialog dialogShell, Dialog dialogWeb) {
        if (dialogShell != null) {
            dialogShell.dismiss();
        }
        if (dialogWeb != null) {
            dialogWeb.dismiss();
        }
    }

    /**
     * Unlike showByKey, shows the popup directly and also handles FvPopupData and FvNarrative.
     * dialogWeb is forwarded to the info, visitor, login tip and narrative dialogs; bubble, Aga
     * and FV popups drop it.
     */
    private void showPopupByKey(Activity activity, Dialog dialogWeb, final Map<String, Object> map, String key) {
        if (map == null || !map.containsKey(key)) {
            return;
        }
        Object object = map.get(key);
        if (object instanceof InfoData) {
            showInfoDialog((InfoData) object, map, dialogWeb);
        } else if (object instanceof BubbleInfo) {
            showBubble((BubbleInfo) object, map);
        } else if (object instanceof VisitorData) {
            showVisitorDialog(activity, dialogWeb, map, (VisitorData) object);
        } else if (object instanceof AgaPopupData) {
            showAgaDialog((AgaPopupData) object, map);
        } else if (object instanceof LoginTipData) {
            showLoginTipDialog((LoginTipData) object, map, dialogWeb);
        } else if (object instanceof FvPopupData) {
            showFvDialog((FvPopupData) object, map);
        } else if (object instanceof FvNarrative) {
            showNarrativeDialog((FvNarrative) object, map, dialogWeb);
        }
    }

    /* package access */ void openRouter(final Activity activity, RouterData data) {
        // Needs a live activity and non-null data, otherwise it only logs. If an app answers the
        // router action and the id is non-zero, the page opens there with data.link. Otherwise
        // data.url loads in a full-screen BBS fragment inside OperateActivity, so an id of 0
        // always takes this fallback.
        if (!ActivityUtils.isAlive(activity)) {
            Logger.debug("WARNING:  error for activity is null");
            return;
        }

        if (data == null) {
            Logger.debug("WARNING:  error for entity is null");
            return;
        }

        if (ActivityUtils.isActionAvailable("com.m4399.gamecenter.action.ROUTER", "com.m4399.gamecenter") && data.id != 0) {
            new GameBoxLauncher()
                    .openWebView(data.id, data.title, data.link)
                    .launchHtmlDialog(activity);
        } else {
            HtmlFullScreenFragment54.builder().fragment(BBSFragment.class)
                    .title(data.title)
                    .mode(1)
                    .url(data.url)
                    .start(activity, OperateActivity.class);
        }
    }

    /**
     * 检测实名认证信息。
     * 1. detectParam 不为空时，就直接将此 detectParam 作为参数去检测
     * 2. detectParam 为空时，就查询维护状态下的认证信息
     */
    private void checkFvStatus(final DialogInterface fvWeb, String detectParam, final Map<String, Object> map) {
        // With no parameter, the maintenance popup is fetched and shown, and loginMode picks the
        // login or play type.
        if (TextUtils.isEmpty(detectParam)) {
            FVStatusProvider.query(fvWeb, FVStatusProvider.Key.maintain.name(), loginMode ? FVStatusProvider.Type.login.type : FVStatusProvider.Type.play.type, new ResultCallback<FvPopupData>() {
                @Override
                public void onResult(AlResult<FvPopupData> result) {
                    showFvDialog(result.data(), map);
                }
            });
            return;
        }

        final Activity activity = ActivityTracker.getInstance().getActivity();
        // The progress dialog is reused unless the tracked activity has changed, as in exitPopup.
        if (this.progressDialog == null || progressDialog.getOwnerActivity() != activity) {
            progressDialog = new ProgressDialog(activity, ResUtils.getString("m4399_ope_loading"));
        }
        progressDialog.show();
        // Starts face verification for the configured client id and the current uid with
        // detectParam; the callback dismisses the progress dialog before anything else.
        OperateFacade2.launchWithAppId(activity, ActivityTracker.getInstance().config().game.clientId, ActivityTracker.getInstance().getUser().uid, detectParam, new FaceVerifyCallback() {
            @Override
            public void onVerifyResult(int code, String message, String status) {
                progressDialog.dismiss();
                // Code 184 only shows the message; no follow-up popup is fetched.
                if (code == 184) {
                    Toaster.show(message);
                    return;
                }

                String detectKey = null;
                // Any other code picks the status key for the follow-up popup: 200 gives success,
                // 201 gives limit, and anything else, such as 500, gives fail.
                switch (code) {
                    case 200:
                        detectKey = FVStatusProvider.Key.success.name();
                        break;
                    case 201:
                        detectKey = FVStatusProvider.Key.limit.name();
                        break;
                    default:
                        detectKey = FVStatusProvider.Key.fail.name();
                        break;
                }
                FVStatusProvider.query(fvWeb, detectKey, loginMode ? FVStatusProvider.Type.login.type : FVStatusProvider.Type.play.type, new ResultCallback<FvPopupData>() {
                    @Override
                    public void onResult(AlResult<FvPopupData> result) {
                        showFvDialog(result.data(), map);
                    }
                });
            }
        });
    }

    /**
     * Needs a live activity, replaces the current dialog and records the new one in dialog. Its
     * buttons cast the clicked DialogInterface back, so the action can dismiss this dialog and
     * keep dialogWeb for pop_back.
     */
    private void showNarrativeDialog(final FvNarrative data, final Map<String, Object> map, final Dialog dialogWeb) {
        final Activity activity = ActivityTracker.getInstance().getActivity();
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }

        dismissCurrent();
        final AbsDialog fvNarrativeDialog = new FVNarrativeDialog(activity, data, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                performButtonAction(activity, (FVNarrativeDialog) dialog, dialogWeb, data.positiveAction, map);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                performButtonAction(activity, (FVNarrativeDialog) dialog, dialogWeb, data.negativeAction, map);
            }
        });
        dialog = fvNarrativeDialog;
        fvNarrativeDialog.show();
    }

    /**
     * Closes the current dialog and sends CloseDialog.ACTION_CLOSE before showing the new one.
     * Clicking the router view opens data.router. Button actions get no dialogWeb, so pop_back
     * there only dismisses.
     */
    public void showAgaDialog(final AgaPopupData data, final Map<String, Object> map) {
        Logger.debug("showDialogInUI->%s", data);
        final Activity activity = ActivityTracker.getInstance().getActivity();
        if (!ActivityUtils.isAlive(activity)) {
            Logger.warn("activity is null or isFinishing");
            return;
        }

        dismissCurrent();

        sendCloseBroadcast(activity);

        dialog = new AgaDialog(activity, data,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openRouter(activity, data.router);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        performButtonAction(activity, (AgaDialog) dialog, null,
                                data.positiveAction(), map);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        performButtonAction(activity, (AgaDialog) dialog, null,
                                data.negativeAction(), map);
                    }
                });
        dialog.show();
    }

    private void sendCloseBroadcast(Activity activity) {
        // 发送关闭广播
        Intent closeBroadCast = new Intent(CloseDialog.ACTION_CLOSE);
        activity.sendBroadcast(closeBroadCast);
    }

    /**
     * InfoDialog takes View listeners, which give no dialog reference, so each action is handed
     * the captured infoDialog local instead.
     */
    public void showInfoDialog(final InfoData data, final Map<String, Object> map, final Dialog dialogWeb) {
        final Activity activity = ActivityTracker.getInstance().getActivity();
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }

        dismissCurrent();
        final InfoDialog infoDialog = new InfoDialog(activity, data);
        infoDialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action always applies to this info dialog, whichever dialog is current.
                performButtonAction(activity, infoDialog, dialogWeb,
                        data.positiveAction, map);
            }
        }).setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performButtonAction(activity, infoDialog, dialogWeb,
                        data.negativeAction, map);
            }
        });
        dialog = infoDialog;
        infoDialog.show();
    }

    /**
     * Closes the tracked dialog and hides the bubble. The dialog field still points at the closed
     * dialog until the caller stores a replacement.
     */
    private void dismissCurrent() {
        // Computed once; after the first call the value is positive and the check fails.
        if (bubbleWidth <= 0) {
            bubbleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    100, ResUtils.displayMetrics());
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        if (bubble != null) {
            bubble.dismiss();
        }
    }

    /**
     * 按钮类型为空时，不设置气泡的点击动作。
     */
    public void showBubble(final BubbleInfo data, final Map<String, Object> map) {
        final Activity activity = ActivityTracker.getInstance().getActivity();
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }

        Logger.debug("showBubbleInUI->%s", data);
        // Only the previous bubble is closed; the current dialog stays visible.
        if (bubble != null) {
            bubble.dismiss();
        }
        // BubbleCallback receives the bubble's link result, passes it to JumpUrlHandler, and then
        // opens data.router.
        bubble = BubbleFactory.create(activity, data, new BubbleCallback(this, activity, data));

        final ButtonInfo buttonData = data.button;
        // data.button is dereferenced, so it must be present; with an empty type no button is
        // added.
        if (!TextUtils.isEmpty(buttonData.type)) {
            bubble.setPositiveButton(Html.fromHtml(buttonData.text), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bubble actions run with no dialogs, so pop_back and dismissBoth have nothing
                    // to close; the bubble is dismissed after the action.
                    performBubbleAction(activity, null, null, buttonData, map);
                    bubble.dismiss();
                }
            });
        }
    }

    /**
     * Follows the showInfoDialog flow for a ManualCheckDialog: the captured local is the dialog
     * passed to each action, with dialogWeb kept for pop_back.
     */
    public void showLoginTipDialog(final LoginTipData data, final Map<String, Object> map,
                                          final Dialog dialogWeb) {
        final Activity activity = ActivityTracker.getInstance().getActivity();
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }

        dismissCurrent();
        final ManualCheckDialog loginTipDialog = new ManualCheckDialog(activity, data);
        loginTipDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performButtonAction(activity, loginTipDialog, dialogWeb,
                        data.positiveAction, map);
            }
        }).setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performButtonAction(activity, loginTipDialog, dialogWeb,
                        data.negativeAction, map);
            }
        });
        dialog = loginTipDialog;
        loginTipDialog.show();
    }

    /**
     * Besides replacing the current dialog, it marks the anti manager as showing a dialog. Once
     * the dialog is on screen, it tells the floating button controller that an FV popup appeared.
     */
    public void showFvDialog(final FvPopupData data, final Map<String, Object> map) {
        final Activity activity = ActivityTracker.getInstance().getActivity();
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }

        dismissCurrent();
        ActivityTracker.getInstance().getAntiManager().setDialogShowing(true);
        dialog = new FVBaseDialog(activity, data,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        performButtonAction(activity, (FVBaseDialog) dialog, null,
                                data.positiveAction, map);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        performButtonAction(activity, (FVBaseDialog) dialog, null,
                                data.negativeAction, map);
                    }
                }
        ).setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close and link are View listeners, so they pass the dialog field rather than a
                // callback argument.
                performButtonAction(activity, dialog, null,
                        data.closeAction, map);
            }
        }).setLinkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performButtonAction(activity, dialog, null,
                        data.linkAction, map);
            }
        }).setServiceListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a customer service page over the popup without dismissing it.
                HtmlFullScreenFragment54.builder().fragment(CustomerServiceFragment.class)
                        .title(Integer.valueOf(ResUtils.stringId("m4399_ope_index_customer_service_web_title")))
                        .url(data.service.url)
                        .start(activity, OperateActivity.class);
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ActivityTracker.getInstance().fabController().onShow(FabController.ShowSource.FV);
            }
        });
        dialog.show();
    }

    /**
     * 动作类型不为空时，点击气泡执行相应的动作。
     */
    public void showFvBubble(final FvBubbleData data, final Map<String, Object> map) {
        final Activity activity = ActivityTracker.getInstance().getActivity();
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }

        // As in showBubble, only the old bubble closes; this bubble is built without a link result
        // callback.
        if (bubble != null) {
            bubble.dismiss();
        }
        bubble = new FvBubbleBuilder().build(activity, data);

        final FvAction action = data.action;
        if (!TextUtils.isEmpty(action.type)) {
            bubble.setPositiveButton(Html.fromHtml(action.text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Takes the FvAction path, so gotoType is 25 and action.extra reaches
                            // face_detect, unlike showBubble's buttons.
                            performButtonAction(activity, null, null, action, map);
                            bubble.dismiss();
                        }
                    });
        }
    }
}
