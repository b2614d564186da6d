/*
 * Shows the real-name form with two caller-set actions. Both buttons share the static BUTTON
 * listener, which finds the owning InfoDialog and forwards the click to the view listener stored
 * on it. The submit view trims the name and id number, rejects an empty one with a toast, and
 * sends them to RealNameAuth with this dialog.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.InfoData;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * The real-name popup: the player enters a name and an id card number and submits them
 * (RealNameAuth); its two buttons run the actions the caller gives.
 */
class InfoDialog extends CloseDialog {
    /**
     * Hands a button's click on to the view listener the caller set for it.
     */
    private static final DialogInterface.OnClickListener BUTTON = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The cast only holds because this listener is used by InfoDialog alone.
            InfoDialog info = (InfoDialog) dialog;
            // Any other button code is treated as the negative one.
            boolean positive = which == DialogInterface.BUTTON_POSITIVE;
            View.OnClickListener listener = positive ? info.positiveListener : info.negativeListener;
            if (listener != null) {
                // The listener receives the button view found by id, not the dialog.
                listener.onClick(info.findViewById(ResUtils.id(positive ? "m4399_id_tv_positive" : "m4399_id_tv_negative")));
            }
        }
    };

    /**
     * Null until the setters are called. A click before that does nothing.
     */
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    /**
     * The message is parsed as HTML. Both actions in the data must be present, since their text is
     * read here.
     */
    InfoDialog(Activity activity, InfoData data) {
        super(activity, new AbsDialog.DialogBuilder()
                .layout(ResUtils.layoutId("m4399_ope_anti_info_dialog"))
                .width(ResUtils.dimenId("m4399_ope_dialog_width_big"))
                .cancelable(false)
                .setTitle(data.title)
                .message(Html.fromHtml(data.message))
                .setPositiveButton(data.positiveAction.text, BUTTON)
                .setNegativeButton(data.negativeAction.text, BUTTON));
    }

    /**
     * Returns this so the two setters can be chained after construction.
     */
    InfoDialog setPositiveListener(View.OnClickListener listener) {
        positiveListener = listener;
        return this;
    }

    InfoDialog setNegativeListener(View.OnClickListener listener) {
        negativeListener = listener;
        return this;
    }

    @Override
    protected void bindContent() {
        setCanceledOnTouchOutside(false);
        setClickListener(ResUtils.id("m4399_ope_id_tv_submit"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        String name = textOf("m4399_ope_id_et_name");
        String idNumber = textOf("m4399_ope_id_et_idcard");
        // Trimmed fields, so input of only spaces also counts as empty. Nothing is sent.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idNumber)) {
            Toaster.show(ResUtils.getString("m4399_ope_anti_real_name_empty"));
            return;
        }
        // No prompt dialog exists yet, so null is passed for it. Only a failure is handled here,
        // as a toast of its message.
        RealNameAuth.verifyRealName(getOwnerActivity(), name, idNumber, this, null,
                new ResultCallback<RealNameAuth.IdInfoResult>() {
                    @Override
                    public void onResult(AlResult<RealNameAuth.IdInfoResult> result) {
                        if (!result.success()) {
                            Toaster.show(result.message());
                        }
                    }
                });
    }

    private String textOf(String id) {
        // Assumes the id is a TextView in this layout.
        return ((TextView) findViewById(ResUtils.id(id))).getText().toString().trim();
    }
}
