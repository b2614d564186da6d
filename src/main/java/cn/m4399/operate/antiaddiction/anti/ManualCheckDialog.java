/*
 * Shows a dialog that presents a LoginTipData real-name notice and routes the user's taps to web
 * pages or caller-supplied listeners. The constructor fixes the layout and picks a width by screen
 * orientation. onCreate looks up the views, fills them through bindViews, wires them through
 * bindListeners, applies the notice's dim amount and shows the floating button. The confirm and
 * cancel listeners must be set before the dialog is first shown, because bindListeners reads them
 * only once, during onCreate. Label taps inside the aligned text views come back through onResult,
 * and button taps are handled in onClick.
 */
package cn.m4399.operate.antiaddiction.anti;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.Link;
import cn.m4399.operate.LoginTipData;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.JumpUrlHandler;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Serves as its own click listener for the buttons and as the string callback for label taps
 * inside the aligned text views.
 */
class ManualCheckDialog extends CloseDialog implements View.OnClickListener, ResultCallback<String> {
    private final LoginTipData authInfo;
    /**
     * Both listeners stay null unless their setter runs before onCreate; setting one later does
     * not rewire the views.
     */
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    ManualCheckDialog(Activity activity, LoginTipData authInfo) {
        // The width resource is chosen from the configured orientation, so portrait and landscape
        // get different fixed dialog widths.
        super(activity, new AbsDialog.DialogBuilder()
                .layout(ResUtils.layoutId("m4399_ope_auth_manual_check_dialog"))
                .width(ResUtils.dimenId(OperateCenter.getInstance().getConfig().isPortrait() ?
                        "m4399_ope_aga_guest_auth_w_port" : "m4399_ope_aga_guest_auth_w_land")));
        // The owner activity is recorded so that onResult and onClick can start pages and dispatch
        // URLs from it later.
        setOwnerActivity(activity);
        this.authInfo = authInfo;
    }

    /**
     * Only valid once the window exists, which is why onCreate calls it after super.onCreate; the
     * changed attributes take effect only when written back through setAttributes.
     */
    private void setDimAmount(float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = dimAmount;
        window.setAttributes(params);
    }

    private void bindViews(ImageView warn, LinearLayout tipsContainer, TextView tips, AlignTextView statusInfo, AlignTextView downgradeInfo, AlignTextView downgradeStatus, TextView manualAuth2, AlignTextView manualGo, AlignTextView humane, AlignTextView manualAuth) {
        // The warn icon appears only when the account already has an ID card number; a null or
        // empty number hides it entirely.
        warn.setVisibility(TextUtils.isEmpty(authInfo.idCard.number) ? View.GONE : View.VISIBLE);
        LoginTipData.Notice notice = authInfo.notice;
        // INVISIBLE rather than GONE keeps the tips bar's space in the layout even when the notice
        // is switched off.
        tipsContainer.setVisibility(notice.visible ? View.VISIBLE : View.INVISIBLE);
        tips.setText(notice.text);

        statusInfo.setContent(authInfo.headline, ResUtils.colorId(""), 3.0F, 15);
        ImageView statusTag = (ImageView) findViewById(ResUtils.id(""));
        downgradeInfo.setContent(authInfo.subtitle, ResUtils.colorId(""), 2.0F, 12);
        statusTag.setVisibility(authInfo.idStatus == 1 ? View.VISIBLE : View.GONE);
        // This reads downgradeInfo's visibility after setContent has run, so the wrapper follows
        // whatever setContent decided for that text and is hidden only when both it and the status
        // tag are hidden.
        findViewById(ResUtils.id("")).setVisibility(statusTag.getVisibility() == View.VISIBLE || downgradeInfo.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        downgradeStatus.setContent(authInfo.desc, ResUtils.colorId(""), 2.0F, 13);
        manualGo.setContent(authInfo.primary.text, ResUtils.colorId("m4399_ope_color_primary"), 2.0F, 13);
        humane.setContent(authInfo.secondary.text, ResUtils.colorId("m4399_ope_color_primary"), 2.0F, 13);
        setTextOrHide(manualAuth2, authInfo.tip.text);

        // The two action texts are checked after setContent, so empty primary or secondary content
        // that setContent hides counts as not shown.
        boolean isShowAuth = manualGo.getVisibility() == View.VISIBLE;
        boolean isShowAuth2 = humane.getVisibility() == View.VISIBLE;
        // The divider needs both actions; for example, with only the primary shown the line is
        // GONE while the surrounding row (next line) stays VISIBLE.
        findViewById(ResUtils.id("m4399_ope_id_view_line")).setVisibility(isShowAuth && isShowAuth2 ? View.VISIBLE : View.GONE);
        findViewById(ResUtils.id("")).setVisibility(isShowAuth || isShowAuth2 ? View.VISIBLE : View.GONE);

        manualAuth.setContent(authInfo.footer.text, ResUtils.colorId(""), 2.0F, 11);
    }

    /**
     * Listeners are bound after bindViews, so views that bindViews hid still carry listeners but
     * cannot receive taps until shown.
     */
    private void bindListeners(ImageView warn, LinearLayout tipsContainer, AlignTextView statusInfo, AlignTextView downgradeInfo, AlignTextView downgradeStatus, TextView manualAuth2, AlignTextView manualGo, AlignTextView humane, AlignTextView manualAuth) {
        warn.setOnClickListener(confirmListener);
        tipsContainer.setOnClickListener(cancelListener);

        humane.setOnClickListener(this);
        manualAuth2.setOnClickListener(this);
        manualGo.setOnClickListener(this);

        // Each of these aligned texts reports a tapped label to onResult, which hands the
        // resulting string to JumpUrlHandler.
        statusInfo.setOnALabelClick(this);
        downgradeInfo.setOnALabelClick(this);
        downgradeStatus.setOnALabelClick(this);
        humane.setOnALabelClick(this);
        manualGo.setOnALabelClick(this);
        manualAuth.setOnALabelClick(this);
    }

    /**
     * Null and empty text both hide the view, so no blank row is left behind.
     */
    private void setTextOrHide(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    /**
     * The specified listener of the warn image.
     * @param listener listener
     * @return this dialog
     */
    ManualCheckDialog setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
        return this;
    }

    @Override
    public void onResult(AlResult<String> result) {
        // result.data() is the string reported by the tapped label; dispatching needs the owner
        // activity set in the constructor.
        JumpUrlHandler.dispatchUrl(getOwnerActivity(), this, result.data());
    }

    /**
     * The specified listener of the tips bar.
     *
     * @param listener listener
     * @return this dialog
     */
    ManualCheckDialog setCancelListener(View.OnClickListener listener) {
        this.cancelListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Only the third branch assigns and reads link; if the tapped view's id matches no branch,
        // the click does nothing.
        Link link;
        if (v.getId() == ResUtils.id("")) {
            ActivityTracker tracker = ActivityTracker.getInstance();
            UserModel user = tracker.getUser();

            // The format string's placeholders are filled in this order: user id, access token,
            // then game key from the operate config.
            HtmlFullScreenFragment54.builder().fragment(ForeignFragment.class).mode(1)
                    .url(String.format(authInfo.tip.urlFormat,
                            user.uid,
                            user.accessToken,
                            OperateCenter.getInstance().getConfig().getGameKey()))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == ResUtils.id("")) {
            ActivityTracker tracker = ActivityTracker.getInstance();
            UserModel user = tracker.getUser();

            HtmlFullScreenFragment54.builder().fragment(ForeignFragment.class).mode(1)
                    .url(String.format(authInfo.primary.urlFormat,
                            user.uid,
                            user.accessToken,
                            OperateCenter.getInstance().getConfig().getGameKey()))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == ResUtils.id("")) {
            // 反馈页链接带上用户标识.
            link = authInfo.secondary;
            String url = link.url;
            // Only feedback-page URLs get the user identifiers; the parameters are joined with
            // ampersands, so they are added after the query string the URL already carries.
            if (url != null && link.url.contains("my.sdk-host.example/feedback/")) {
                url = url + "&udid=" + ActivityTracker.getInstance().udid()
                        + "&uid=" + ActivityTracker.getInstance().getUser().uid
                        + "&accessToken=" + ActivityTracker.getInstance().getUser().accessToken;
            }
            // Unlike the two branches above, this page is hosted in UCFragment rather than
            // ForeignFragment.
            HtmlFullScreenFragment54.builder()
                    .fragment(UCFragment.class).mode(1)
                    .url(url).start(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touches outside do not cancel the dialog, so only the bound listeners or the back key
        // can close it.
        setCanceledOnTouchOutside(false);

        ImageView warn = (ImageView) findViewById(ResUtils.id(""));
        LinearLayout tipsContainer = (LinearLayout) findViewById(ResUtils.id(""));
        TextView tips = (TextView) findViewById(ResUtils.id(""));
        AlignTextView statusInfo = (AlignTextView) findViewById(ResUtils.id(""));
        AlignTextView downgradeInfo = (AlignTextView) findViewById(ResUtils.id(""));
        AlignTextView downgradeStatus = (AlignTextView) findViewById(ResUtils.id(""));
        AlignTextView manualGo = (AlignTextView) findViewById(ResUtils.id(""));
        AlignTextView humane = (AlignTextView) findViewById(ResUtils.id(""));
        TextView manualAuth2 = (TextView) findViewById(ResUtils.id(""));
        AlignTextView manualAuth = (AlignTextView) findViewById(ResUtils.id(""));

        bindViews(warn, tipsContainer, tips, statusInfo, downgradeInfo, downgradeStatus, manualAuth2, manualGo, humane, manualAuth);
        bindListeners(warn, tipsContainer, statusInfo, downgradeInfo, downgradeStatus, manualAuth2, manualGo, humane, manualAuth);
        // The dim strength comes from the notice data, not from a fixed theme value.
        setDimAmount(authInfo.dimAmount);
        // The floating button is shown with the anti-addiction source while this dialog is up.
        ActivityTracker.getInstance().fabController().show(FabController.ShowSource.ANTI);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is first passed to the floating button controller and then to the default
        // dialog handling.
        ActivityTracker.getInstance().fabController().dispatchTouch(event);
        return super.onTouchEvent(event);
    }
}
