/*
 * Drives the upgrade prompt as a chain of steps that all redraw the same dialog views. CheckStep
 * shows the release notes and an upgrade button whose click asks UpgradeFlow for the latest model.
 * A 200 reply replaces upgradeModel and moves on to InstallStep if a verified apk or patch is
 * already on disk, otherwise to DownloadStep. A download reports through downloadProgress and, on
 * completion, starts InstallStep, which installs through installProgress. A shared retry counter
 * and a static downloaded flag carry state between steps and instances, and a compulsory upgrade
 * turns off cancelling and makes back exit the app.
 */
package cn.m4399.operate.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.Analytics;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.progress.ProgressHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class UpgradeDialog extends AbsDialog {
    // Close dialog on clicking back key twice quickly.
    private static final long EXIT_TAP_INTERVAL = 2000l;
    // Indicate apk file has been downloaded.
    private static boolean sApkDownloaded = false;
    /**
     * Shared by the download and install listeners, but only a download failure advances it.
     */
    private final RetryCounter retryCounter = new RetryCounter();
    /**
     * Used both for the first download and as the retry action after a download failure.
     */
    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On mobile data the download starts only after the user confirms the traffic warning;
            // Cancel leaves the dialog as it was.
            if (DeviceInfo.isMobileNetwork()) {
                new ConfirmDialog(
                        getOwnerActivity(), new DialogBuilder()
                                .setTitle(ResUtils.stringId("m4399_ope_warning"))
                                .setNegativeButton(ResUtils.stringId("m4399_action_cancel"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .setPositiveButton(ResUtils.stringId("m4399_action_goon"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                                startDownload();
                                            }
                                        }), ResUtils.stringId("m4399_ope_upd_traffic_tip"))
                        .show();
            } else {
                startDownload();
            }
        }
    };
    // Download progress listener.
    private final UpgradeProgress<Void> downloadProgress =
            new UpgradeProgress<Void>() {

                // Created on the first progress callback, because only then are the completed and
                // total byte counts known.
                private SpeedProgress speedProgress;

                @Override
                public void onStart() {
                    // Make install-stub invisible and show downloading
                    // information.
                    setViewVisible(ResUtils.id("m4399_ope_upd_ll_container_info"), false);
                }

                @Override
                public void onProgress(long... values) {
                    // values[0] is bytes completed so far and values[1] the total size. Later
                    // callbacks only update the count, and the refresh loop redraws it.
                    if (speedProgress == null) {
                        speedProgress = new SpeedProgress(values[0], values[1]);
                        speedProgress.startRefreshing();
                    }

                    speedProgress.updateCompletedBytes(values[0]);
                }

                @Override
                public void onFinished(int code, String message, Void data) {
                    // Codes 0 and -1 both count as a finished download, and the dialog moves
                    // straight to installing.
                    if (code == 0 || code == -1) {
                        runStep(new InstallStep(true));
                        return;
                    }

                    setProgressVisible(false);
                    Toaster.show(message);

                    // Make button change to retry-download button.
                    if (retryCounter.canRetry()) {
                        // The retry click runs downloadClickListener again, so the mobile-network
                        // warning is shown again too.
                        retryCounter.increment();
                        setPositiveButton(ResUtils.stringId("m4399_action_retry"),
                                downloadClickListener);
                    } else {
                        // Once retries are used up, the button stays visible but only shows a
                        // toast.
                        setPositiveButton(ResUtils.stringId("m4399_action_retry"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Toaster.show(ResUtils.stringId("m4399_ope_upd_retry_exceed"));
                                    }
                                });
                    }
                }
            };
    // Click to install upgrades.
    private final View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reuses installProgress, so a manual install reports through the same state text and
            // button as an automatic one.
            UpgradeFlow.installUpgrade(upgradeModel, installProgress);
        }
    };
    private final UpgradeProgress<Void> installProgress =
            new UpgradeProgress<Void>() {
                @Override
                public void onStart() {
                    setText(ResUtils.id("m4399_ope_upd_tv_state"),
                            ResUtils.stringId("m4399_ope_upd_install_state_preparing"));
                }

                @Override
                public void onProgress(long... values) {
                    // Only states 4 and 5 change the UI; any other value is ignored.
                    long state = values[0];
                    if (state == 4L) {
                        // Merging the patch.
                        setText(ResUtils.id("m4399_ope_upd_tv_state"),
                                ResUtils.stringId("m4399_ope_upd_state_merge"));
                    } else if (state == 5L) {
                        // Ready to install.
                        setProgressVisible(false);
                        setText(ResUtils.id("m4399_ope_upd_tv_state"), "");
                        // Swaps the spinner for a button that starts the install again.
                        setPositiveButton(ResUtils.stringId("m4399_ope_upd_install_now"),
                                installClickListener);
                    }
                }

                @Override
                public void onFinished(int code, String message, Void data) {
                    // Code 0 is success and leaves the dialog as it is.
                    if (code == 0) {
                        return;
                    }

                    Toaster.show(message);

                    // Reads the counter without advancing it, so install failures alone never use
                    // up retries.
                    if (retryCounter.canRetry()) {
                        setProgressVisible(false);
                        setPositiveButton(ResUtils.stringId("m4399_ope_upd_install_now"),
                                installClickListener);
                    }
                }
            };
    private UpgradeModel upgradeModel;
    private long lastBackPressTime = 0;

    /**
     * An optional upgrade can be cancelled, but a compulsory one cannot be dismissed by the usual
     * cancel paths.
     */
    public UpgradeDialog(Activity activity, UpgradeModel model) {
        super(
                activity, new DialogBuilder()
                        .cancelable(!model.isCompel())
                        .width(ResUtils.dimenId("m4399_dialog_width_medium"))
                        .layout(ResUtils.layoutId("m4399_ope_upgrade_dialog_native")));

        // The owner activity is what getOwnerActivity returns for the warning dialog and the game
        // box launcher.
        setOwnerActivity(activity);
        this.upgradeModel = model;
    }

    private String formatText(String fmt, Object... args) {
        return String.format(Locale.getDefault(), fmt, args);
    }

    private void runStep(Step step) {
        step.apply();
    }

    private void setPositiveButton(int resId, View.OnClickListener l) {
        TextView tvPositive = (TextView) findViewById(ResUtils.id("m4399_id_tv_positive"));
        tvPositive.setEnabled(true);
        tvPositive.setText(resId);
        tvPositive.setOnClickListener(l);
    }

    private void setProgressVisible(boolean visible) {
        // The spinner and the positive button share one slot, so one is hidden whenever the other
        // shows.
        setViewVisible(ResUtils.id("m4399_id_tv_positive"), !visible);

        ImageView cpb = (ImageView) findViewById(ResUtils.id("m4399_id_iv_cpb"));
        if (visible) {
            ProgressHelper.start(cpb);
            setViewVisible(ResUtils.id("m4399_id_iv_cpb"), true);
        } else {
            setViewVisible(ResUtils.id("m4399_id_iv_cpb"), false);
            // Clearing the drawable stops the spinner animation once it is hidden.
            cpb.setImageDrawable(null);
        }
    }

    /**
     * Starts the transfer before switching the layout. onStart of downloadProgress then hides the
     * info container.
     */
    private void startDownload() {
        Analytics.track(68);
        UpgradeFlow.downloadUpgrade(upgradeModel, downloadProgress);

        // Make install-stub visible and show upgrade information.
        setViewVisible(ResUtils.id("m4399_ope_upd_ll_container_progress"), true);
        setProgressVisible(true);
    }

    @Override
    protected void initView() {
        // Touching outside never closes the dialog, even for optional upgrades.
        setCanceledOnTouchOutside(false);

        // The positive button is always visible.
        inflateStub(ResUtils.id("m4399_id_stub_positive_container"));

        // There are 2 buttons to be shown for optional upgrades.
        if (!upgradeModel.isCompel()) {
            // Show the negative button.
            inflateStub(ResUtils.id("m4399_id_stub_negative_container"));
            // And the vertical divider between the 2 buttons.
            inflateStub(ResUtils.id("m4399_id_stub_vertical_divider"));
            TextView tvNegative =
                    (TextView) findViewById(ResUtils.id("m4399_id_tv_negative"));
            tvNegative.setText(ResUtils.stringId("m4399_ope_upd_action_next_time"));
            tvNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            // Only the positive button is shown when forced upgrading.
            findViewById(ResUtils.id("m4399_id_tv_positive")).setBackgroundResource(
                    ResUtils.drawableId("m4399_ope_support_dialog_btn_single_bg"));
        }
    }

    @Override
    protected void initData() {
        View gameBoxContainer = findViewById(ResUtils.id("m4399_ope_id_ll_box_upgrade"));
        // The game box entry follows the server's game_box_show flag.
        gameBoxContainer.setVisibility(
                upgradeModel.gameBoxButtonVisibility() ? View.VISIBLE :
                        View.GONE);

        gameBoxContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Report to the server.
                UpgradeReport.reportYxhClick(UpgradeReport.YXH_LABEL);

                Analytics.track(68);

                new GameBoxLauncher().openOwnGameDetails()
                        .launchHtmlDialog(getOwnerActivity());
            }
        });

        // Upgrade messages.
        TextView tvMsg = (TextView) findViewById(ResUtils.id("m4399_ope_upd_tv_message"));
        // Server notes use CRLF line breaks, which are turned into HTML breaks so Html.fromHtml
        // keeps them.
        String msg = upgradeModel.upgradeMsg().replaceAll("\r\n", "<br/>");
        tvMsg.setText(Html.fromHtml(msg));

        // Time of upgradation.
        TextView tvTime = (TextView) findViewById(ResUtils.id("m4399_ope_upd_tv_time"));
        // dateline is already in milliseconds, because parse multiplies the server's seconds by
        // 1000.
        String createTime =
                new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        .format(new Date(upgradeModel.dateline()));
        tvTime.setText(ResUtils.format(ResUtils.stringId("m4399_ope_upd_time"), createTime));

        // Check updates to determine the info displayed by the dialog.
        runStep(new CheckStep());
    }

    @Override
    public void onBackPressed() {
        if (!upgradeModel.isCompel()) {
            super.onBackPressed();
            return;
        }

        // Close dialog on clicking back key twice quickly.
        long now = System.currentTimeMillis();
        // The first press finds lastBackPressTime at 0 and only shows the hint. A second press
        // 1500 ms later exits, while one 2500 ms later shows the hint again and restarts the
        // window.
        if (now - lastBackPressTime < EXIT_TAP_INTERVAL) {
            dismiss();
            // Dismisses first, then exits the app from whatever activity is currently tracked.
            AppUtils.exitApp(ActivityTracker.getInstance().getActivity());
        } else {
            Toaster.show(ResUtils.stringId("m4399_ope_upd_force_hint"));
            lastBackPressTime = now;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus can stop the spinner animation, so it is restarted whenever the window regains
        // focus while the spinner is visible.
        super.onWindowFocusChanged(hasFocus);

        // Keeps animating when window focus obtained.
        ImageView iv = (ImageView) findViewById(ResUtils.id("m4399_id_iv_cpb"));
        if (iv != null && iv.getVisibility() == View.VISIBLE) {
            ProgressHelper.start(iv);
        }

        // Update the state string once the apk is downloaded.
        if (sApkDownloaded) {
            int primaryColor =
                    ResUtils.getColor(ResUtils.colorId("m4399_ope_color_primary"));
            // Shows the size in megabytes to one decimal, for example 15,728,640 bytes / 1,048,576
            // gives 15.0M.
            String apkSize = formatText(
                    "%.1fM", upgradeModel.upgradeSize() / (1024f * 1024f));

            setText(ResUtils.id("m4399_ope_upd_tv_state"), StringUtils.formatStyled(
                    ResUtils.stringId("m4399_ope_upd_fmt_apk_size_downloaded"),
                    new Pair<>(apkSize, new CharacterStyle[]{
                                    new ForegroundColorSpan(primaryColor)
                            }
                    ), new Pair<>(
                            ResUtils.getString(
                                    ResUtils.stringId("m4399_ope_upd_fmt_downloaded")),
                            new CharacterStyle[]{
                                    new ForegroundColorSpan(primaryColor)
                            })));
        }
    }

    private interface Step {
        void apply();
    }

    /**
     * count starts at 0 and canRetry holds while count is at most 5, so six increments happen
     * before retries run out.
     */
    private static class RetryCounter {
        private static final int MAX_RETRY = 5;

        private int count;

        public boolean canRetry() {
            return count <= MAX_RETRY;
        }

        public void increment() {
            count++;
        }
    }

    /**
     * Entry step from initData that shows the release notes and waits for the user before asking
     * the server again.
     */
    private class CheckStep implements Step {
        @Override
        public void apply() {
            // Make install-stub visible and show upgrade information.
            setViewVisible(ResUtils.id("m4399_ope_upd_ll_container_info"), true);

            setText(ResUtils.id("m4399_ope_upd_tv_state"), "");

            // Hide the progress container.
            setViewVisible(ResUtils.id("m4399_ope_upd_ll_container_progress"), false);

            setTitle(ResUtils.format(ResUtils.stringId("m4399_ope_upd_title"),
                    upgradeModel.apkVersionName()));

            // This listener stays in place after a failed check, so the Retry label set later
            // still calls checkUpdate.
            setPositiveButton(ResUtils.stringId("m4399_ope_upd_now"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkUpdate();
                        }
                    });
        }

        /**
         * onStart shows the spinner and a checking message; onFinished picks the next step from
         * the code.
         */
        private void checkUpdate() {
            UpgradeFlow.checkUpgrade(
                    new UpgradeProgress<UpgradeInfo>() {
                        @Override
                        public void onStart() {
                            setProgressVisible(true);
                            setText(ResUtils.id("m4399_ope_upd_tv_state"),
                                    ResUtils.stringId("m4399_ope_upd_check_state"));
                        }

                        @Override
                        public void onFinished(int code, String message, UpgradeInfo data) {
                            // Codes 10501 and 610 are only logged, so the spinner keeps running
                            // and the button stays hidden.
                            switch (code) {
                                // Only logged, no action for these results.
                                case 10501:
                                case 610:
                                    Logger.debug(message);
                                    break;
                                case 200:
                                    // The latest model.
                                    upgradeModel = (UpgradeModel) data;
                                    // The returned model replaces the one given to the
                                    // constructor, and every later step reads the replacement.
                                    runStep(
                                            upgradeModel.hasLocalApk() || upgradeModel.hasLocalPatch() ? new InstallStep(false) : new DownloadStep());
                                    break;
                                default:
                                    // Show failed hint with a 'Retry' button.
                                    Toaster.show(message);
                                    // Only the label changes, so a click still runs the listener
                                    // set in apply and checks again.
                                    setText(ResUtils.id("m4399_id_tv_positive"),
                                            ResUtils.stringId("m4399_action_retry"));
                                    setProgressVisible(false);
                            }
                        }
                    });
        }
    }

    /**
     * Shows the download size and a download button whose click goes through the mobile-network
     * check.
     */
    private class DownloadStep implements Step {
        @Override
        public void apply() {
            setTitle(ResUtils.format(ResUtils.stringId("m4399_ope_upd_title"),
                    upgradeModel.apkVersionName()));

            // Make install-stub visible and show upgrade information.
            setViewVisible(ResUtils.id("m4399_ope_upd_ll_container_info"), true);

            // Hide the progress container.
            setViewVisible(ResUtils.id("m4399_ope_upd_ll_container_progress"), false);

            TextView tvState = (TextView) findViewById(ResUtils.id("m4399_ope_upd_tv_state"));
            tvState.setText(buildSizeText());

            // Hides the spinner left over from the check.
            setProgressVisible(false);
            setPositiveButton(ResUtils.stringId("m4399_ope_upd_action_download"),
                    downloadClickListener);
        }

        /**
         * In patch mode the patch size is highlighted and the full apk size is struck through next
         * to it. Otherwise only the apk size is shown.
         */
        private CharSequence buildSizeText() {
            String apkSizeStr = formatText(
                    "%.1fM", upgradeModel.apkSizeByte() / (1024f * 1024f));
            int primaryColor =
                    ResUtils.getColor(ResUtils.colorId("m4399_ope_color_primary"));

            // isPatchMode is true when prepareFiles chose upgrade type 1, that is, the server
            // offered a patch URL.
            if (upgradeModel.isPatchMode()) {
                String patchSize = formatText("%.1fM",
                        upgradeModel.patchSizeByte() / (1024f * 1024f));

                return StringUtils.formatStyled(ResUtils.stringId("m4399_ope_upd_fmt_patch_size"),
                        new Pair<>(patchSize, new CharacterStyle[]{
                                        new ForegroundColorSpan(primaryColor)
                                }
                        ), new Pair<>(apkSizeStr, new CharacterStyle[]{
                                        new ForegroundColorSpan(primaryColor),
                                        new StrikethroughSpan()
                                }
                        ));
            } else {
                return StringUtils.formatStyled(ResUtils.stringId("m4399_ope_upd_fmt_apk_size"),
                        new Pair<>(apkSizeStr,
                                new CharacterStyle[]{
                                        new ForegroundColorSpan(primaryColor)
                                }
                        ));
            }
        }
    }

    /**
     * installNow is true right after a download and false when files were already on disk.
     */
    private class InstallStep implements Step {
        private final boolean installNow;

        public InstallStep(boolean install) {
            this.installNow = install;

            // Setting the static flag in the constructor marks the apk as downloaded for every
            // later instance, and onWindowFocusChanged then keeps rewriting the state text.
            sApkDownloaded = true;
        }

        @Override
        public void apply() {
            setTitle(ResUtils.format(ResUtils.stringId("m4399_ope_upd_install_title"),
                    upgradeModel.apkVersionName()));

            // Make install-stub visible and show upgrade information.
            setViewVisible(ResUtils.id("m4399_ope_upd_ll_container_info"), true);

            // Hide the progress container.
            setViewVisible(ResUtils.id("m4399_ope_upd_ll_container_progress"), false);

            TextView tvState = (TextView) findViewById(ResUtils.id("m4399_ope_upd_tv_state"));
            String apkSize = formatText(
                    "%.1fM", upgradeModel.upgradeSize() / (1024f * 1024f));

            int primaryColor =
                    ResUtils.getColor(ResUtils.colorId("m4399_ope_color_primary"));

            tvState.setText(StringUtils.formatStyled(
                    ResUtils.stringId("m4399_ope_upd_fmt_apk_size_downloaded"),
                    new Pair<>(apkSize, new CharacterStyle[]{
                                    new ForegroundColorSpan(primaryColor)
                            }
                    ), new Pair<>(ResUtils.getString(
                            ResUtils.stringId("m4399_ope_upd_fmt_downloaded")),
                            new CharacterStyle[]{
                                    new ForegroundColorSpan(primaryColor)
                            })));

            if (installNow) {
                // Starts the install one second later on the main thread, leaving the downloaded
                // size text on screen first.
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                UpgradeFlow.installUpgrade(upgradeModel, installProgress);
                            }
                        }, 1000l);
            } else {
                // Files found on disk need a click before installing, so the spinner is hidden and
                // the install button is shown.
                setProgressVisible(false);
                setPositiveButton(ResUtils.stringId("m4399_ope_upd_install_now"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UpgradeFlow.installUpgrade(upgradeModel, installProgress);
                            }
                        });
            }
        }
    }

    /**
     * Redraws speed, size and bar every 600 ms from the byte count that download callbacks keep
     * updating.
     */
    private class SpeedProgress {
        public static final int REFRESH_INTERVAL_MS = 600;

        private final float totalSize;
        private final TextView speedView;
        private final TextView completedView;
        private final ProgressBar progressBar;

        private long lastCompletedBytes;
        private long completedBytes;

        /**
         * Starting both counters at the first reported value makes the first speed reading zero.
         */
        public SpeedProgress(long completedBytes, float totalSizeBytes) {
            this.totalSize = totalSizeBytes;
            this.speedView =
                    (TextView) findViewById(ResUtils.id("m4399_ope_upd_tv_speed"));
            this.completedView = (TextView) findViewById(
                    ResUtils.id("m4399_ope_upd_tv_completed_size"));
            this.progressBar =
                    (ProgressBar) findViewById(ResUtils.id("m4399_ope_upd_progress"));
            this.lastCompletedBytes = completedBytes;
            this.completedBytes = completedBytes;
        }

        private String getSpeedText() {
            // Bytes received during one refresh interval (600 ms) as KB/S.
            float diffKB =
                    (completedBytes - lastCompletedBytes) / 614.4f;
            // 614.4 is 600 ms times 1024 bytes over 1000, so the byte difference comes out in KB
            // per second. For example, 1,228,800 bytes gives 2000 KB/S, which is at least 1024 and
            // shows as 2.0 M/S.
            if (diffKB < 1024f) {
                return formatText("%.1f KB/S", diffKB);
            }

            return formatText("%.1f M/S", diffKB / 1024f);
        }

        private void refreshViews() {
            speedView.setText(getSpeedText());

            completedView.setText(
                    formatText("%.1fM / %.1fM",
                            completedBytes / (1024f * 1024f),
                            totalSize / (1024f * 1024f)));

            // Dividing a long by the float total keeps the fraction, so 5 MB of 20 MB gives 25.
            progressBar.setProgress((int) (completedBytes / totalSize * 100));
        }

        void updateCompletedBytes(long completedBytes) {
            this.completedBytes = completedBytes;
        }

        /**
         * The first run is posted at once, and each run posts the next one on the view's message
         * queue.
         */
        void startRefreshing() {
            // Bootstrapping.
            speedView.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            refreshViews();

                            // Moves the baseline after drawing so the next speed reading covers
                            // only the next interval.
                            lastCompletedBytes = completedBytes;

                            // The loop ends once the completed bytes reach the total.
                            if (completedBytes < totalSize) {
                                speedView.postDelayed(this, REFRESH_INTERVAL_MS);
                            }
                        }
                    }, 0);
        }
    }
}
