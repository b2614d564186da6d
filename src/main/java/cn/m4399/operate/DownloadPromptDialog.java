/*
 * A confirm dialog with two uses. One takes any builder and prompt. The other takes the game-box
 * download: its title and message come from the download config, its download button starts the
 * task, and force removes every way to refuse.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Prompts before a download: the builder's buttons with a prompt, or the game box's download
 * prompt.
 */
class DownloadPromptDialog extends ConfirmDialog {

    /**
     * The builder's buttons and the prompt are passed on as given.
     */
    DownloadPromptDialog(Activity activity, AbsDialog.DialogBuilder builder, CharSequence prompt) {
        super(activity, builder, prompt);
    }

    /**
     * Asks to download the game box, with the title and message of the download config.
     *
     * @param force true when the player can't say no: no cancel button, no back key.
     */
    DownloadPromptDialog(Activity activity, final ManagedDownload task, boolean force) {
        // The builder is made first by a static helper, because the superclass constructor needs
        // it.
        super(activity, gameBoxPrompt(task, force));
    }

    private static AbsDialog.DialogBuilder gameBoxPrompt(final ManagedDownload task, boolean force) {
        // The title and message are read from GameBoxDownloader's config every time, so that
        // config must be loaded before the dialog is built.
        GameBoxDownloader.DownloadInfo info = GameBoxDownloader.getConfig().downloadInfo;
        // cancelable(!force) makes a forced prompt ignore the back key and outside touches.
        AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                .setTitle(info.title)
                .message(info.message)
                .cancelable(!force)
                .setPositiveButton(ResUtils.stringId("m4399_action_download"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the download starts, and a toast then
                        // says the download is running.
                        dialog.dismiss();
                        task.start();
                        Toaster.show(ResUtils.getString("m4399_download_toast_running"));
                    }
                });
        // A forced prompt gets no cancel button, so download is its only button.
        if (!force) {
            builder.setNegativeButton(ResUtils.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        return builder;
    }
}
