/*
 * Shows a notice in a dialog on the activity that ActivityTracker holds, with a close button, a
 * height-capped scroll area, a title and a message body. initView binds the close click, and
 * initData fills the texts. The dialog is also the callback for link taps in the message: each
 * tapped URL goes to JumpUrlHandler along with the dialog itself.
 */
package cn.m4399.operate.account.notice;

import android.view.View;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpUrlHandler;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.StringUtils;

public class NoticeDialog extends AbsDialog implements ResultCallback<String> {
    private final String title;
    /**
     * Not final because initData rewrites its line breaks in place.
     */
    private String message;

    /**
     * t or m may be null or empty, and the matching text view is then left unset.
     */
    public NoticeDialog(String t, String m) {
        super(ActivityTracker.getInstance().getActivity(), new DialogBuilder()
                .width(ResUtils.dimenId("m4399_dialog_width_medium"))
                .layout(ResUtils.layoutId("m4399_ope_notice_main_dialog"))
                .theme(ResUtils.style("m4399.Operate.Theme.Dialog.Content.Translucent")));
        title = t;
        message = m;
    }

    @Override
    public void onResult(AlResult<String> r) {
        // r.data() carries the tapped link, and this dialog is passed along with it.
        JumpUrlHandler.dispatchUrl(ActivityTracker.getInstance().getActivity(), this, r.data());
    }

    @Override
    protected void initView() {
        setClickListener(ResUtils.id("m4399_ope_id_base_dialog_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Close handling is bound first; the title and message text are filled in by the content
        // step, initData().
    }

    @Override
    protected void initData() {
        MaxHeightScrollView scrollView = findViewById(ResUtils.id("m4399_ope_id_scroll_tip_text"));
        // Capping the scroll view's height keeps a long message scrolling inside the dialog
        // instead of growing it.
        scrollView.setMaxHeightIntValue(ResUtils.dimension(ResUtils.dimenId("m4399_operate_notice_dialog_max_height")));

        AlignTextView titleText = findViewById(ResUtils.id("m4399_ope_id_atv_title"));
        if (StringUtils.isNotEmpty(title)) {
            // The trailing numbers here, and 3 and 14 for the message, are passed to AlignTextView
            // as they stand.
            titleText.setContent(title,
                    ResUtils.colorId("m4399_ope_color_333333"),
                    4,
                    16);
        }

        if (StringUtils.isNotEmpty(message)) {
            // For example, "a\r\nb" becomes "a<br/>b". A lone "\n" is left untouched.
            message = message.replace("\r\n", "<br/>");
            AlignTextView textView = findViewById(ResUtils.id("m4399_ope_id_atv_message"));
            textView.setContent(message,
                    ResUtils.colorId("m4399_ope_color_666666"),
                    3,
                    14);

            // The link listener is registered only when there is a message to hold links.
            textView.setOnALabelClick(this);
        }
    }
}
