/*
 * Shows a rating prompt dialog described by a CommentEntity and keeps two day-stamped preference
 * counters. The constructor registers a tracker callback. On a successful comment that callback
 * counts an experience and closes the dialog; otherwise it toasts the not-commented text. The top
 * button opens CommentFragment. The negative button records a not-prompt day. The positive button
 * counts an experience or restarts the CommentManager timer. Dismissal may resume auto prompting
 * and unregisters the user observer, and any user change closes the dialog.
 */
package cn.m4399.operate.comment;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpUrlHandler;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class CommentDialog
        extends AbsDialog
        implements ResultCallback<String>, View.OnClickListener, Observer {
    /**
     * Both keys hold "yyyy-MM-dd,count" strings, which are also read by CommentManager's limit
     * checks.
     */
    static final String notPromptTimesKey = "key_comment_not_prompt_times";
    static final String experienceAgainTimesKey = "key_comment_experience_again_times";
    private final CommentEntity entity;

    public CommentDialog(Activity activity, CommentEntity entity) {
        super(activity, new DialogBuilder()
                .layout(ResUtils.layoutId("m4399_ope_comment_dialog"))
                .width(ResUtils.dimenId("m4399_dialog_width_304")));
        setOwnerActivity(activity);
        this.entity = entity;
        // Overwrites any previously registered callback, so only the most recently built dialog
        // receives comment results.
        ActivityTracker.getInstance().commentResultCallback = new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                boolean comment = result.success();
                if (comment) {
                    tryCountExperience();
                    dismiss();
                }
                Toaster.show(comment ? entity.commentSuccess : entity.unComment);
            }
        };
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        // A null entity shows an error toast and closes before any observer is added.
        if (entity == null) {
            Toaster.show(ResUtils.stringId("m4399_error_broken_state"));
            dismiss();
            return;
        }
        ActivityTracker.getInstance().addUserObserver(this);
        ImageView closeView = (ImageView) findViewById(ResUtils.id("m4399_ope_id_iv_close"));
        closeView.setVisibility(entity.closeVisible ? View.VISIBLE : View.GONE);
        closeView.setOnClickListener(this);
        AlignTextView messageView = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_message"));
        messageView.setContent(entity.content, ResUtils.colorId("m4399_ope_color_333333"), 3, 16);
        messageView.setOnALabelClick(this);
        Button topButton = (Button) findViewById(ResUtils.id("m4399_ope_id_btn_top"));
        Button negativeButton = (Button) findViewById(ResUtils.id("m4399_ope_id_btn_negative"));
        Button positiveButton = (Button) findViewById(ResUtils.id("m4399_ope_id_btn_positive"));
        bindButton(topButton, entity.topButtonEntity.name);
        bindButton(negativeButton, entity.negativeButtonEntity.name);
        bindButton(positiveButton, entity.positiveButtonEntity.name);
        // The divider shows only when both the negative and positive buttons have non-empty names
        // and are therefore visible.
        findViewById(ResUtils.id("m4399_ope_id_line")).setVisibility(
                negativeButton.getVisibility() == View.VISIBLE &&
                        positiveButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResult(AlResult<String> result) {
        // Receives the string from the message view's label-click handler, registered in initView,
        // and dispatches it as a URL with this dialog.
        JumpUrlHandler.dispatchUrl(ActivityTracker.getInstance().getActivity(), this, result.data());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResUtils.id("m4399_ope_id_iv_close")) {
            // Closing counts toward today's experience counter, then falls through to the dismiss
            // at the end.
            tryCountExperience();
        } else if (id == ResUtils.id("m4399_ope_id_btn_top")) {
            AbsActivity.with(getOwnerActivity(), OperateActivity.class)
                    .fragment(CommentFragment.class)
                    .theme(ResUtils.style("m4399.Operate.Theme.Activity.Translucent"))
                    .start();
            // The dialog stays open; the outcome arrives later through the callback set in the
            // constructor.
            return;
        } else if (id == ResUtils.id("m4399_ope_id_btn_negative")) {
            recordNotPrompt();
        } else if (id == ResUtils.id("m4399_ope_id_btn_positive")) {
            // Dismissing first may already resume prompting when cycle is nonzero. If the
            // experience limit is still unreached, the timer restarts with this entity.
            dismiss();
            if (tryCountExperience()) {
                return;
            }
            ActivityTracker.getInstance().commentManager.startTimer(entity);
            return;
        } else {
            return;
        }
        dismiss();
    }

    private void bindButton(Button btn, String text) {
        if (TextUtils.isEmpty(text)) {
            btn.setVisibility(View.GONE);
        } else {
            // Names are rendered as HTML; an empty name hides the button and leaves it without a
            // click listener.
            btn.setText(Html.fromHtml(text));
            btn.setOnClickListener(this);
        }
    }

    // 字符串用半角逗号分隔， 第一个值是年月日，第二个值是次数
    private boolean tryCountExperience() {
        // Returns true once today's count has reached entity.times. Trace with times 2: no record,
        // or a record from an older day, stores "today,1" and returns false. A second call finds 1
        // < 2 and stores "today,2"; since 2 is not below 2, it also records a not-prompt day and
        // returns true. Later calls that day return true without writing.
        String str = Preferences.getString(experienceAgainTimesKey, "");
        String ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        if (!TextUtils.isEmpty(str)) {
            String[] times = str.split(",");
            if (times[0].equals(ymd)) {
                if (Integer.parseInt(times[1]) < entity.times) {
                    int twice = Integer.parseInt(times[1]) + 1;
                    Preferences.putString2(experienceAgainTimesKey, ymd + "," + twice);
                    if (twice < entity.times) {
                        return false;
                    }
                    recordNotPrompt();
                }
                return true;
            }
        }
        Preferences.putString2(experienceAgainTimesKey, ymd + "," + 1);
        return false;
    }

    // 字符串用半角逗号分隔， 第一个值是年月日，第二个值是次数
    private void recordNotPrompt() {
        // Adds at most one to the not-prompt counter per calendar day and stops at
        // entity.totalTimes. With totalTimes 3: an empty value stores "D,1" and a repeat on day D
        // returns. On a new day E the value becomes "E,2", and once the count reaches 3 nothing
        // more is written.
        String ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String str = Preferences.getString(notPromptTimesKey, "");
        if (!TextUtils.isEmpty(str)) {
            String[] times = str.split(",");
            if (times[0].equals(ymd)) {
                return;
            }
            if (Integer.parseInt(times[1]) >= entity.totalTimes) {
                return;
            }
            str = ymd + "," + (Integer.parseInt(times[1]) + 1);
        } else {
            str = ymd + "," + 1;
        }
        Preferences.putString2(notPromptTimesKey, str);
    }

    @Override
    public void dismiss() {
        // A prompt with a countdown lets the automatic prompt resume on dismiss.
        if (entity != null && entity.cycle != 0) {
            ActivityTracker.getInstance().commentManager.resumePrompt();
        }
        // Pairs with the registration in initView, so a closed dialog is no longer notified of
        // user changes.
        ActivityTracker.getInstance().removeUserObserver(this);
        super.dismiss();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            // Any Throwable from dismissing is ignored, so the observer notification itself does
            // not fail.
            try {
                dismiss();
            } catch (Throwable ignored) {
            }
        }
    }
}
