/*
 * Picks and shows the upgrade prompt for a model, with the current tracked activity as host. The
 * order of checks in show decides what appears: the plain upgrade dialog, the web variant, the
 * plain dialog again, or an error confirm. UpgradeDialog fills in the title, message, date and APK
 * size, and wires a positive button that opens the game's own details page. WebUpdateDialog
 * replaces only that button so it can open a web page instead. In compel mode neither dialog can
 * be cancelled, and back must be pressed twice within two seconds to dismiss it and exit the app.
 */
package cn.m4399.operate.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.Analytics;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class UpgradeDialogs {

    static void show(final UpgradeModel model, final DialogInterface.OnDismissListener dismissListener) {
        Logger.info("[Upgrade] %s, %s, %s, %s, %s"
                , model.apkUrl(), model.patchUrl(), model.gameBoxUpgrade(), model.gameBoxButtonVisibility(), model.wapUrl());

        Activity activity = ActivityTracker.getInstance().getActivity();
        Dialog dlg;

        // isNotGameBoxOnly is tested first, so a model that passes it never reaches the game-box
        // checks, even if those would also pass.
        if (model.isNotGameBoxOnly()) {
            dlg = new cn.m4399.operate.upgrade.UpgradeDialog(activity, model);
        } else if (model.isGameBoxOnlyUpgrade()) {
            dlg = new UpgradeDialogs.WebUpdateDialog(activity, model);
        } else if (model.isGameBoxButtonShown()) {
            dlg = new UpgradeDialog(activity, model);
        } else {
            // Reached when no check matches; the dismiss listener is still attached, so the caller
            // is notified either way.
            dlg = createUnknownDialog(activity);
        }
        dlg.setOnDismissListener(dismissListener);
        dlg.show();
    }

    private static Dialog createUnknownDialog(Activity activity) {
        return new ConfirmDialog(activity, new AbsDialog.DialogBuilder()
                .message(ResUtils.stringId("m4399_ope_upd_check_error_unknown"))
                .setPositiveButton(ResUtils.stringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }));
    }

    /**
     * Upgrade dialog.
     */
    static class UpgradeDialog extends AbsDialog {
        /**
         * Window in milliseconds for the second back press that exits a forced upgrade.
         */
        private static final long BACK_PRESS_INTERVAL = 2000;

        UpgradeModel info;
        /**
         * Starts at 0, so the first back press always falls far outside the window and only shows
         * the hint.
         */
        private long lastBackPressTime = 0;

        public UpgradeDialog(Activity activity, UpgradeModel info) {
            super(activity, new DialogBuilder()
                    .layout(ResUtils.layoutId("m4399_ope_upgrade_dialog_redirect"))
                    .width(ResUtils.dimenId("m4399_dialog_width_medium"))
                    .cancelable(!info.isCompel()));
            this.info = info;
            // The owner activity is what the click handlers pass to the launchers through
            // getOwnerActivity.
            setOwnerActivity(activity);
        }

        @Override
        protected void initView() {
            // Set again after construction so back presses and outside touches cannot dismiss a
            // forced dialog; outside touches are blocked for optional ones too.
            setCancelable(!info.isCompel());
            setCanceledOnTouchOutside(false);
            setTitle(ResUtils.format(
                    ResUtils.stringId("m4399_ope_upd_title"), new Object[]{info.apkVersionName()}
            ));

            // The positive button is always present; the negative button and divider exist only
            // when the upgrade is optional.
            inflateStub(ResUtils.id("m4399_id_stub_positive_container"));

            if (!info.isCompel()) {
                inflateStub(ResUtils.id("m4399_id_stub_negative_container"));
                inflateStub(ResUtils.id("m4399_id_stub_vertical_divider"));

                TextView negative = (TextView) findViewById(ResUtils.id("m4399_id_tv_negative"));
                negative.setText(ResUtils.stringId("m4399_ope_upd_action_next_time"));
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing runs the listener passed to show.
                        dismiss();
                    }
                });
            } else {
                // Full width.
                View v = findViewById(ResUtils.id("m4399_id_tv_positive"));
                v.setBackgroundResource(ResUtils.drawableId("m4399_ope_support_dialog_btn_single_bg"));
            }

            bindPositiveButton();
        }

        @Override
        protected void initData() {
            bindContent();

            // Converts bytes to megabytes with one decimal, e.g. 5,767,168 / 1,048,576 = 5.5 gives
            // "5.5M"; the default locale may print a comma as the decimal mark.
            String text = String.format(
                    Locale.getDefault(), "%.1fM", info.apkSizeByte() / UpgradeFlow.BYTES_PER_MB
            );
            TextView tvState = (TextView) findViewById(ResUtils.id("m4399_ope_upd_tv_state"));
            tvState.setVisibility(View.VISIBLE);
            // Inserts the size into the format string, colored with the primary color.
            tvState.setText(StringUtils.formatStyled(
                    ResUtils.stringId("m4399_ope_upd_fmt_apk_size"),
                    new Pair[]{
                            Pair.create(text, new CharacterStyle[]{
                                    new ForegroundColorSpan(ResUtils.getColor(
                                            ResUtils.colorId("m4399_ope_color_primary")
                                    ))
                            })
                    }
            ));
        }

        protected void bindContent() {
            TextView tvMessage = (TextView) findViewById(ResUtils.id("m4399_ope_upd_tv_message"));
            // Turn CRLF line breaks into HTML line breaks
            tvMessage.setText(Html.fromHtml(info.upgradeMsg().replaceAll("\r\n", "<br/>")));

            TextView tvTime = (TextView) findViewById(ResUtils.id("m4399_ope_upd_tv_time"));
            // Date reads dateline() as milliseconds since the epoch.
            String dateline = new SimpleDateFormat(
                    "yyyy-MM-dd",
                    Locale.getDefault()
            ).format(new Date(info.dateline()));
            tvTime.setText(ResUtils.format(ResUtils.stringId("m4399_ope_upd_time"), new Object[]{dateline}));
        }

        protected void bindPositiveButton() {
            TextView tvPositive = (TextView) findViewById(ResUtils.id("m4399_id_tv_positive"));
            tvPositive.setText(ResUtils.stringId("m4399_ope_upd_check_external_update"));
            tvPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // YXH_ACTION tags the click as coming from the game-box dialog. The web
                    // dialog's fallback reports YXH_WAP_URL_NULL.
                    UpgradeReport.reportYxhClick(UpgradeReport.YXH_ACTION);
                    // Event 66 marks the game-box route and is shared with the web dialog's
                    // fallback; 67 marks the web route.
                    Analytics.track(66);
                    new GameBoxLauncher().openOwnGameDetails().launchHtmlDialog(getOwnerActivity());
                }
            });
        }

        @Override
        public void onBackPressed() {
            // Trace for a forced upgrade: a press at 10,000 ms shows the hint and stores that
            // time. A press at 11,500 ms comes 1,500 ms later, under 2,000, so the dialog closes
            // and the app exits. A press at 12,500 ms would instead show the hint again and
            // restart the window.
            if (info.isCompel()) {
                long now = System.currentTimeMillis();
                if (now - lastBackPressTime < BACK_PRESS_INTERVAL) {
                    dismiss();
                    AppUtils.exitApp(ActivityTracker.getInstance().getActivity());
                } else {
                    Toaster.show(ResUtils.stringId("m4399_ope_upd_force_hint"));
                    lastBackPressTime = now;
                }
            } else {
                // Optional upgrades defer to the parent dialog's back handling.
                super.onBackPressed();
            }
        }

    }

    /**
     * Dialog for web updating.
     */
    static class WebUpdateDialog extends UpgradeDialog {

        /**
         * Shares the parent's layout, content and compel rules; only the positive button differs.
         */
        public WebUpdateDialog(Activity activity, UpgradeModel info) {
            super(activity, info);
        }

        @Override
        protected void bindPositiveButton() {
            TextView tvPositive = (TextView) findViewById(ResUtils.id("m4399_id_tv_positive"));
            tvPositive.setText(ResUtils.stringId("m4399_ope_upd_check_external_update"));

            tvPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty or null web URL falls back to the game-box details page, using
                    // report code YXH_WAP_URL_NULL.
                    if (TextUtils.isEmpty(info.wapUrl())) {
                        UpgradeReport.reportYxhClick(UpgradeReport.YXH_WAP_URL_NULL);
                        Analytics.track(66);
                        new GameBoxLauncher().openOwnGameDetails().launchHtmlDialog(getOwnerActivity());
                    } else {
                        UpgradeReport.reportWapClick();
                        Analytics.track(67);
                        // Opens the web page full screen inside OperateActivity, titled with the
                        // same version text as the dialog.
                        HtmlFragment.builder().fragment(HtmlFullScreenFragment.class)
                                .title(ResUtils.format(ResUtils.stringId("m4399_ope_upd_title"), new Object[]{info.apkVersionName()}))
                                .url(info.wapUrl())
                                .start(getOwnerActivity(), OperateActivity.class);
                    }
                }
            });
        }
    }
}
