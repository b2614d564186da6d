/*
 * Wraps ActionDialog, finds the progress bar once the view is built, and forwards max and progress
 * to it.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;
import android.widget.ProgressBar;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * A dialog with its builder's title and a progress bar, in the builder's layout, which has the
 * bar m4399_id_progress_bar.
 */
public class ProgressBarDialog extends ActionDialog {
    private ProgressBar progressBar;

    public ProgressBarDialog(Activity activity, DialogBuilder builder) {
        super(activity, builder);
    }

    @Override
    protected void initView() {
        // Runs when the dialog builds its view; until then progressBar is null.
        progressBar = (ProgressBar) findViewById(ResUtils.id("m4399_id_progress_bar"));
    }

    public void setMax(int max) {
        // Calls made before initView, or with a layout that lacks the bar, are dropped instead of
        // throwing.
        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }
}
