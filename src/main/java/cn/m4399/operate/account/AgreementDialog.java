/*
 * Shows a server-supplied agreement (title, body and reading note) with a negative and a positive
 * button, and turns the button pressed into one AlResult for the caller. Each button's behaviour
 * comes from a func string in AgreementInfo. "cancel" reports code 1, "ok" records and reports the
 * accepted protocol, and "kill_process" reports code 5. The Auth*ResultCallback classes turn these
 * into a login, an app exit or a code 24 failure. Links inside the texts come back through
 * onResult and are handed to JumpUrlHandler.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.AgreementProtocol.AgreementInfo;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpUrlHandler;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.GameInfo;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.component.MaxHeightScrollView;

/**
 * Dialog to display a user agreement.
 */
class AgreementDialog extends ActionDialog implements ResultCallback<String> {
    private final AgreementInfo mInfo;

    /**
     * An empty button name is passed as a null label; a non-empty one is rendered from HTML markup
     * by Html.fromHtml.
     */
    AgreementDialog(Activity activity, AgreementInfo info, final ResultCallback<Void> callback) {
        super(activity, new AbsDialog.DialogBuilder()
                .layout(ResUtils.layoutId("m4399_ope_account_agreement_dialog"))
                .width(ResUtils.dimenId("m4399_dialog_width_medium"))
                .setNegativeButton(TextUtils.isEmpty(info.firstButtonName) ? null : Html.fromHtml(info.firstButtonName),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleAgreementButton(dialog, info.firstButtonFunc, callback);
                            }
                        })
                .setPositiveButton(TextUtils.isEmpty(info.buttonName) ? null : Html.fromHtml(info.buttonName),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleAgreementButton(dialog, info.buttonFunc, callback);
                            }
                        }));

        // The owner activity is set so that onResult can pass it to JumpUrlHandler when a link is
        // tapped.
        setOwnerActivity(activity);
        mInfo = info;
        // Stored as soon as the dialog is built, before it is shown or answered; in this class
        // only an accepted "ok" with agreement config present lowers it again.
        Preferences.putBoolean2(AgreementProtocol.KEY_NEED_AGREE, true);
    }

    /**
     * Handles three func strings; any other value returns without dismissing the dialog or calling
     * back, so a button with an unknown func does nothing.
     */
    private static void handleAgreementButton(
            DialogInterface dialog, String action, ResultCallback<Void> callback) {

        final GameInfo gameInfo = ActivityTracker.getInstance().config();
        AlResult<Void> result = AlResult.OK;

        switch (action) {
            case "cancel":
                dialog.dismiss();

                // The caller learns of the refusal first; the protocol is then stored, which makes
                // AgreementProtocol.checkAgreement treat the same protocol as already answered.
                callback.onResult(new AlResult<>(1, false,
                        ResUtils.getString("m4399_ope_account_login_disagreement")));
                if (gameInfo != null && gameInfo.agreement != null) {
                    Preferences.putString2(
                            AgreementProtocol.KEY_AUTH_AGREEMENT_PROTOCOL, gameInfo.agreement.protocol);
                }
                // Returning here keeps the shared callback at the end from firing a second time.
                return;
            case "ok":
                // If ActivityUtils.isNetworkAvailable() fails, the dialog stays open and the callback is not
                // called, so the user can press again.
                if (!ActivityUtils.isNetworkAvailable()) {
                    Toaster.show(ResUtils.getString("m4399_ope_share_pic_down_error"));
                    return;
                }
                dialog.dismiss();

                // Record that the protocol is agreed.
                if (gameInfo != null && gameInfo.agreement != null) {
                    Preferences.putString2(
                            AgreementProtocol.KEY_AUTH_AGREEMENT_PROTOCOL, gameInfo.agreement.protocol);
                    // The need-agree flag is lowered only on this path and only when the game
                    // config carries agreement info; reportAgreement then posts the acceptance to
                    // the server.
                    Preferences.putBoolean2(AgreementProtocol.KEY_NEED_AGREE, false);
                    AgreementProtocol.reportAgreement(gameInfo.agreement.protocol);
                }
                break;
            case "kill_process":
                dialog.dismiss();

                // Code 5 is the value the Auth*ResultCallback classes treat as a request to exit
                // the app.
                result = new AlResult<>(5, false,
                        ResUtils.getString("m4399_ope_quit_game"));
                break;
            default:
                return;
        }

        // Reached by "ok" with AlResult.OK or by "kill_process" with code 5.
        callback.onResult(result);
    }

    @Override
    public void onResult(AlResult<String> result) {
        // Called when a link inside one of the AlignTextViews is tapped; the string in
        // result.data() is passed to JumpUrlHandler together with this dialog.
        JumpUrlHandler.dispatchUrl(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void initView() {
        MaxHeightScrollView msv = findViewById(ResUtils.id("m4399_ope_id_msv_read"));
        // Caps the reading note's scroll area at 70 dp, converted to pixels for the current
        // screen: at density 3.0 this is 210 px.
        msv.setMaxHeightIntValue((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                70, ResUtils.resources().getDisplayMetrics()));
        AlignTextView atvTitle = findViewById(ResUtils.id("m4399_ope_id_atv_title"));
        AlignTextView atvContent = findViewById(ResUtils.id("m4399_ope_id_atv_content"));
        AlignTextView atvRead = findViewById(ResUtils.id("m4399_ope_id_atv_read"));

        atvTitle.setContent(mInfo.title, ResUtils.colorId("m4399_ope_color_333333"), 4.5f, 16);
        atvContent.setContent(mInfo.content, ResUtils.colorId("m4399_ope_color_333333"), 4.0f, 14);
        atvRead.setContent(mInfo.readText, ResUtils.colorId("m4399_ope_color_666666"), 4.0f, 10);

        // All three text views report tapped links to this dialog's onResult.
        atvTitle.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);
        atvRead.setOnALabelClick(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hide the placeholder and show it again after a short delay.
        View view = findViewById(ResUtils.id("m4399_ope_id_agreement_placeholder"));

        view.setVisibility(View.GONE);
        // Runs on every focus change, whether focus is gained or lost, and makes the placeholder
        // visible again 500 ms later.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
            }
        }, 500);
    }
}
