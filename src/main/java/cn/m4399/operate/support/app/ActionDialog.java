/*
 * Base of dialogs built from a DialogBuilder's title, message and two buttons. The constructor
 * puts the confirm layout on the builder when it has none. initData then copies the builder's
 * fields into whichever of the known views the layout has and hides what has no content.
 * Subclasses still supply initView.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtils;

/**
 * A dialog with a title, a message and up to two buttons, all from its builder. They are shown
 * in the layout's views m4399_id_tv_title, m4399_id_tv_message, m4399_id_tv_positive and
 * m4399_id_tv_negative, where the layout has them; without a layout of its own the dialog uses
 * m4399_ope_support_dialog_confirm_message.
 */
public abstract class ActionDialog extends AbsDialog {

    public ActionDialog(Activity activity, DialogBuilder builder) {
        // A layout of 0 counts as unset, and only then is the default layout put on the builder.
        super(activity, builder.layout != 0 ? builder
                : builder.layout(ResUtils.layoutId("m4399_ope_support_dialog_confirm_message")));
        setOwnerActivity(activity);
    }

    @Override
    protected void initData() {
        // A null title leaves whatever title the layout already has.
        if (builder.title != null) {
            setTitle(builder.title);
        }
        // Without a message, its view is not shown.
        setText(ResUtils.id("m4399_id_tv_message"), builder.message);
        setViewVisible(ResUtils.id("m4399_id_tv_message"), builder.message != null);
        // Each bindButton call reports whether its button ended up shown. For example,
        // positiveText "OK" with a null negativeText gives true and false, so the divider stays
        // hidden.
        boolean positive = bindButton(ResUtils.id("m4399_id_tv_positive"), builder.positiveText,
                builder.positiveListener, DialogInterface.BUTTON_POSITIVE);
        boolean negative = bindButton(ResUtils.id("m4399_id_tv_negative"), builder.negativeText,
                builder.negativeListener, DialogInterface.BUTTON_NEGATIVE);
        // The line between the buttons only shows when both of them do.
        setViewVisible(ResUtils.id("m4399_id_view_divider"), positive && negative);
    }

    /**
     * Returns true only when the id names a TextView and the text is non-empty. An empty or null
     * text hides the view, and an id the layout lacks leaves nothing to hide.
     */
    private boolean bindButton(int id, CharSequence text, final DialogInterface.OnClickListener listener,
                               final int which) {
        View view = findViewById(id);
        if (!(view instanceof TextView)) {
            return false;
        }
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
            return false;
        }

        view.setVisibility(View.VISIBLE);
        ((TextView) view).setText(text);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told which button it was (BUTTON_POSITIVE or BUTTON_NEGATIVE)
                // and must dismiss the dialog itself. With no listener, a tap simply dismisses it.
                if (listener != null) {
                    listener.onClick(ActionDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
        return true;
    }
}
