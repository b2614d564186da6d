/*
 * Starts the video editing screen and trims clips. launchVideoEditor opens OperateActivity hosting
 * VideoEditFragment, with the input and output paths as extras and a fullscreen theme when the app
 * context asks for one. trimVideo runs a VideoTrimmer and maps its finish flag to a result.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;

public class VideoEditLauncher {
    public static void launchVideoEditor(Activity activity, String input, String output) {
        AbsActivity.with(activity, OperateActivity.class).theme(AppContext.context().fullScreen
                ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                : android.R.style.Theme_Black_NoTitleBar)
                .fragment(VideoEditFragment.class)
                .extra("input", input)
                .extra("output", output)
                .start();
    }

    public static void trimVideo(String input, long beginMs, long endMs, String output,
                                 final ResultCallback<Void> callback) {
        // Final so the finish callback can release it.
        final VideoTrimmer trimmer = new VideoTrimmer();
        trimmer.trim(input, beginMs, endMs, output, new TrimCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onFinish(boolean ok, String outputPath) {
                // The trimmer is released before the callback, on success or failure. With a null
                // callback the result is simply dropped.
                trimmer.release();
                if (callback != null) {
                    // true gives AlResult.OK and false gives AlResult.BAD; outputPath is not
                    // passed on.
                    callback.onResult(ok ? AlResult.OK : AlResult.BAD);
                }
            }
        });
    }
}
