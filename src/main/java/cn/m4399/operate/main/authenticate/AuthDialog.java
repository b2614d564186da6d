/*
 * Base dialog for one authentication round. It shows the configured text, tips, close and skip
 * buttons, and gives subclasses runFirstStep and runSecondStep, which start AuthStep flows and
 * report through a listener the subclass supplies. Outcomes end in finish, which passes one code
 * and message to the caller's listener and dismisses. While alive it reacts to three outside
 * events: a user change (56), a close broadcast (55), and a newer dialog for the same game being
 * shown, which dismisses this one. The constructor registers the observer and close receiver, show
 * registers the repeat receiver, and dismiss releases them.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpUrlHandler;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.Observable;
import java.util.Observer;

class AuthDialog extends ActionDialog {
    /**
     * Scoped by game key so only dialogs of the same game receive each other's repeat broadcast.
     */
    private static final String ACTION_KEY = "cm.m4399.operate.LogicDialog."
            + OperateCenter.getInstance().getConfig().getGameKey();

    AuthConfig config;
    OpeResultListener listener;
    /**
     * Set once the user changes; after that both step runners return without doing anything.
     */
    private boolean finished;
    private AuthStep.Step firstStep;
    private AuthStep.Step secondStep;

    private final Observer observer = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Only UserModel updates end the dialog; other notifications are ignored.
            if (arg instanceof UserModel) {
                finished = true;
                finishWithResId(56, ResUtils.stringId("m4399_ope_auth_logic_cancel_for_state"));
            }
        }
    };

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                finishWithResId(55, ResUtils.stringId("m4399_ope_auth_logic_cancel_for_state"));
            } catch (Throwable ignored) {
            }
        }
    };

    private static IntentFilter createFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_KEY);
        return intentFilter;
    }

    private final BroadcastReceiver repeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Logger.info("Authentication dialog REPEAT, just dismiss this");
                // Dismissed without calling finish, so the caller's listener hears nothing from
                // the replaced dialog.
                dismiss();
            } catch (Throwable ignored) {
            }
        }
    };

    public AuthDialog(Activity activity, AuthConfig config, OpeResultListener listener) {
        // The dialog is marked skippable only when the config carries a skip button.
        super(activity, new AbsDialog.DialogBuilder()
                .setTitle(config.title).width(ResUtils.dimenId("m4399_dialog_width_304"))
                .skippable(config.hasSkipButton())
                .layout(ResUtils.layoutId("m4399_ope_auth_logic_dialog")));

        setCanceledOnTouchOutside(false);
        this.config = config;
        this.listener = listener;

        // Required by repeat check
        setOwnerActivity(activity);

        Logger.debug("///=== user LogicDialog: %s", getClass().getName());
        ActivityTracker.getInstance().addUserObserver(observer);
        // Registered here and unregistered in dismiss, so every constructed dialog must be
        // dismissed to release it.
        activity.registerReceiver(closeReceiver, HtmlDialogHelper.buildCloseFilter());
    }

    @Override
    protected void initView() {
        // msgView
        AlignTextView msgView = (AlignTextView) findViewById(
                ResUtils.id("m4399_ope_auth_logic_msg_tv"));
        msgView.setContent(config.content, ResUtils.colorId("m4399_ope_color_de000000"),
                3f, 14);
        msgView.setOnALabelClick(new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                // Links tapped inside the message text are handed to JumpUrlHandler together with
                // the owner activity.
                JumpUrlHandler.dispatchUrl(getOwnerActivity(), this, result.data());
            }
        });

        // mainButton
        setText(ResUtils.id("m4399_ope_auth_logic_main_btn"), config.mainButton.name);
        bindTipText();

        bindCloseButton();
        bindSkipButton();
    }

    private void bindCloseButton() {
        boolean useClose = config.closeButton != null;
        ImageView closeBtn = (ImageView) findViewById(ResUtils.id("m4399_ope_auth_logic_close_btn"));
        if (useClose) {
            closeBtn.setVisibility(View.VISIBLE);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close icon counts as a denial (52); AuditDialog overrides onDeny to
                    // report 54 instead.
                    onDeny();
                }
            });
        } else {
            closeBtn.setVisibility(View.GONE);
        }
    }

    private void bindSkipButton() {
        bindButton(ResUtils.id("m4399_ope_auth_logic_skip_btn"), config.skipButton);

        // The listener is attached even when bindButton has hidden the skip view.
        setClickListener(ResUtils.id("m4399_ope_auth_logic_skip_btn"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remembering the user's state lets AuthLauncher.launch answer 53 at once
                        // for the same state, with no request or dialog.
                        AuthLauncher.skippedStates.add(ActivityTracker.getInstance().getUser().state);
                        finish(53, ResUtils.getString(ResUtils.stringId("m4399_ope_auth_logic_skip")));
                    }
                });
    }

    private void bindTipText() {
        TextView tips = (TextView) findViewById(ResUtils.id("m4399_ope_auth_logic_tip_tv"));
        if (tips != null) {
            if (!TextUtils.isEmpty(config.tips)) {
                tips.setVisibility(View.VISIBLE);
                // Tips are rendered as HTML.
                tips.setText(Html.fromHtml(config.tips));
            } else {
                tips.setVisibility(View.GONE);
            }
        }
    }

    void bindButton(int viewId, AuthConfig.SimpleButton button) {
        TextView buttonView = (TextView) findViewById(viewId);
        if (buttonView != null) {
            if (button != null) {
                buttonView.setVisibility(View.VISIBLE);
                buttonView.setText(button.name);
            } else {
                buttonView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the first call reaches the listener, because it is cleared afterwards. Later finishes,
     * such as a close broadcast arriving after a step result, only dismiss. The cached steps are
     * dropped at the same time.
     */
    protected void finish(int code, String message) {
        Logger.debug("===== Authenticate finished with result: %d, %s", code, message);
        if (listener != null) {
            listener.onResult(code, message);
            firstStep = null;
            secondStep = null;
            listener = null;
        }
        dismiss();
    }

    protected void finishWithResId(int code, int msgId) {
        finish(code, ResUtils.getString(msgId));
    }

    protected void onDeny() {
        finishWithResId(52, ResUtils.stringId("m4399_ope_auth_logic_deny"));
    }

    protected final void onStepError() {
        finishWithResId(57, ResUtils.stringId("m4399_ope_auth_logic_error_step"));
    }

    /**
     * The step is created on first use and then reused, so its own running flag ignores repeated
     * taps while it is open. A null link, or a type createStep does not know, ends the dialog with
     * 57.
     */
    void runFirstStep(AuthConfig.Link link, OpeResultListener listener) {
        if (finished) {
            return;
        }
        if (link != null) {
            if (firstStep == null) {
                firstStep = AuthStep.createStep(link);
            }
            Logger.debug("///=== Authenticate use firstStep: %s", String.valueOf(firstStep));
            if (firstStep != null) {
                firstStep.start(getOwnerActivity(), link.value, listener);
                return;
            }
        }
        onStepError();
    }

    /**
     * Works like runFirstStep but keeps its own cached step, so the two options or stages hold
     * separate state.
     */
    void runSecondStep(AuthConfig.Link link, OpeResultListener listener) {
        if (finished) {
            return;
        }
        if (link != null) {
            if (secondStep == null) {
                secondStep = AuthStep.createStep(link);
            }
            Logger.debug("///=== Authenticate use secondStep: %s", String.valueOf(secondStep));
            if (secondStep != null) {
                secondStep.start(getOwnerActivity(), link.value, listener);
                return;
            }
        }
        onStepError();
    }

    @Override
    public void show() {
        super.show();

        try {
            // Order matters here. The broadcast goes out before this dialog's own receiver is
            // registered, so older dialogs for the same game dismiss themselves while this one
            // stays.
            getOwnerActivity().sendBroadcast(new Intent(ACTION_KEY));
            getOwnerActivity().registerReceiver(repeatReceiver, createFilter());
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void dismiss() {
        // Unregistering a receiver that was never registered throws, for example repeatReceiver
        // when show was never reached, which is why the calls are wrapped.
        ActivityTracker.getInstance().removeUserObserver(observer);
        try {
            getOwnerActivity().unregisterReceiver(closeReceiver);

            getOwnerActivity().unregisterReceiver(repeatReceiver);
        } catch (Throwable ignored) {
        }
        super.dismiss();
    }
}
