/*
 * Sets the device ABI to "mips", which is outside the ABIs that have an FFmpeg library, and then
 * launches the video editor. A single idle of the main looper is enough for the editor to finish.
 * The progress dialog must not be showing, because nothing is asked of the server and no retry is
 * offered.
 */
package cn.m4399.operate.ffmpeg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Looper;

import cn.m4399.operate.VideoEditLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.video.record.container.VideoRecordContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Dialogs;
import testsupport.Sdk;
import testsupport.Videos;

/**
 * The video editor on a device whose ABI has no FFmpeg library (only armeabi, armeabi-v7a,
 * arm64-v8a and x86 have one): the editor closes at once, without asking the server or offering a
 * retry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FfmpegUnsupportedAbiTest {
    @Test
    public void editorClosesOnADeviceWithoutALibrary() throws Exception {
        Activity game = Sdk.start();
        Sdk.login(game, "alice");
        String video = Videos.record(30000);
        // Build.CPU_ABI is a static final field, so it is overwritten through reflection before
        // the editor starts and reads it.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");

        VideoEditLauncher.launchVideoEditor(game, video, VideoRecordContainer.getInstance().videoStore.newVideoPath());
        Activity editor = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();
        // One idle, with no await, is enough here because the outcome depends on no server answer.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        // The progress dialog found by its bar view must not be showing after the editor closes.
        assertFalse(Dialogs.withView("m4399_id_progress_bar").isShowing());
    }
}
