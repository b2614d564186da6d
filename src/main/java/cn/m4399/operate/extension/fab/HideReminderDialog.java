/*
 * Decides whether to confirm before the floating icon is hidden, and builds the confirmation
 * dialog. showIfNeeded checks the reminder setting and a stored "don't remind" flag. If a reminder
 * is due, it shows the dialog on the tracked current activity; otherwise it goes straight to the
 * controller's onShow. When the dialog sets up its view, it resets its scroll position, saves the
 * checkbox state as the flag on every change, and plays a bundled GIF through a web view.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * A dialog to confirm whether to hide the FAB icon.
 */
class HideReminderDialog extends ActionDialog {
    /**
     * Preference key for the checkbox; once it is stored as true, showIfNeeded skips the dialog.
     */
    private static final String REMINDER_KEY = "key_FAB_REMINDER";

    HideReminderDialog(
            Activity activity,
            AbsDialog.DialogBuilder builder
    ) {
        super(activity, builder
                .layout(ResUtils.layoutId("m4399_ope_fab_hide_dialog_layout"))
                .width(ResUtils.dimenId("m4399_dialog_width_304"))
        );
    }

    /**
     * Create html string that shows image.
     */
    private String buildGifHtml(String url) {
        // The page stretches the image to its full width and height, and the viewport meta keeps
        // it at device width.
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "    <meta charset=\"UTF-8\">" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "    <title>img</title>" +
                "</head>" +
                "<body>" +
                "    <img src=\"" + url + "\" style=\"width: 100%;height: 100%;\"/>" +
                "</body>" +
                "</html>";
    }

    /**
     * When reminders are off or were dismissed for good, the icon is shown at once. Otherwise,
     * confirming the dialog calls onShow and cancelling calls show.
     */
    static void showIfNeeded() {
        if (FabSettings.shouldRemindOnHide() && !Preferences.getBoolean(REMINDER_KEY, false)) {
            new HideReminderDialog(ActivityTracker.getInstance().getActivity(), new AbsDialog.DialogBuilder()
                    .setPositiveButton(ResUtils.stringId("m4399_ope_fab_hide_positive"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button takes the same onShow path used when no reminder
                            // is due.
                            ActivityTracker.getInstance().fabController().onShow(FabController.ShowSource.ASSIST_HIDE_DIALOG);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(ResUtils.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel calls show with the same source, not onShow.
                            ActivityTracker.getInstance().fabController().show(FabController.ShowSource.ASSIST_HIDE_DIALOG);
                            dialog.dismiss();
                        }
                    })
            ).show();
        } else {
            ActivityTracker.getInstance().fabController().onShow(FabController.ShowSource.ASSIST_HIDE_DIALOG);
        }
    }

    private void loadGif() {
        final AlWebView webView = findViewById(ResUtils.id("m4399_fab_hide_webview_gif"));
        webView.setVisibility(View.VISIBLE);
        webView.initSettings();
        // The wrapper's own progress bar is hidden while the local page loads.
        webView.findViewById(ResUtils.id("m4399_smooth_progress_bar")).setVisibility(View.GONE);

        WebView nativeWV = webView.findViewById(ResUtils.id("m4399_native_webview"));
        String html = buildGifHtml("file:///android_asset/m4399_ope_fab_hide_animation.gif");
        // Loads the generated page without a base URL; the image itself points at the app's asset
        // folder.
        nativeWV.loadDataWithBaseURL(null, html, null, null, null);
    }

    @Override
    protected void initView() {
        // Posted 100 ms later on the main thread, so the scroll reset runs after initView returns
        // and the rest of the view setup, including loadGif, has run.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ScrollView scrollView = findViewById(ResUtils.id("m4399_ope_id_fab_hide_dialog_scroll"));
                scrollView.scrollTo(0, 0);
            }
        }, 100);

        CheckBox noReminderCB = findViewById(ResUtils.id("m4399_fab_hide_no_reminder"));
        noReminderCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Every toggle writes the flag, so unchecking the box before closing brings the
                // reminder back.
                Preferences.putBoolean2(REMINDER_KEY, b);
            }
        });

        loadGif();
    }
}
