/*
 * Follows the video editor while it loads its FFmpeg library. The server's answer fails to verify
 * against the SDK's own public key, so the load fails and a retry dialog appears over the progress
 * dialog. Retrying fails the same way and shows a new dialog, and tapping negative ends the editor
 * and dismisses the progress dialog.
 */
package cn.m4399.operate.ffmpeg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import cn.m4399.operate.VideoEditLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.video.record.container.VideoRecordContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.Dialogs;
import testsupport.Sdk;
import testsupport.Videos;

/**
 * The FFmpeg library the video editor loads first: the server's answer is signed by a key the
 * SDK's own public key does not match (the stand-in server can't sign for it), so the loader offers
 * to retry over its progress dialog; a retry asks again and meets the same, and closing ends the
 * editor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FfmpegLoaderTest {
    private static final String FAILURE_TITLE = "视频组件加载失败";

    @Test
    public void unverifiedLibraryOffersRetryAndCloseEndsTheEditor() throws Exception {
        Activity game = Sdk.start();
        Sdk.login(game, "alice");
        String video = Videos.record(30000);

        VideoEditLauncher.launchVideoEditor(game, video, VideoRecordContainer.getInstance().videoStore.newVideoPath());
        // The editor page is built by hand from the intent the launcher started.
        Activity editor = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();
        // The progress dialog is captured now so that the end of the test can check that closing
        // the editor dismissed it.
        Dialog progress = Dialogs.withView("m4399_id_progress_bar");
        // awaitShown waits for a dialog whose title view shows the failure text, because the
        // failure arrives only after the server answers.
        Dialog retry = Dialogs.awaitShown("m4399_id_tv_title", FAILURE_TITLE);
        Dialogs.tap(retry, "m4399_id_tv_positive");
        assertFalse(retry.isShowing());
        Dialog again = Dialogs.awaitShown("m4399_id_tv_title", FAILURE_TITLE);
        // The second failure brings a new dialog object, not the one just dismissed.
        assertNotSame(retry, again);
        Dialogs.tap(again, "m4399_id_tv_negative");

        // Finishing is awaited because the negative tap's effect may not be immediate.
        await(editor::isFinishing);
        assertFalse(progress.isShowing());
    }
}
