/*
 * A process-wide singleton that runs one recording at a time. startRecording keeps the callback
 * and opens CaptureFragment in a translucent activity, whose answer comes back to onCapture;
 * onCapture makes the video file, starts the ScreenRecorder and schedules autoStop. stopRecording,
 * whether from the player, the timer or the system ending the capture, tears all of this down,
 * makes the thumbnail and passes the path on through finish. callback marks a busy recorder from
 * start to finish, while recorder is non-null only during the recording itself.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.record.storage.VideoModel;
import cn.m4399.operate.video.record.storage.VideoStorage;
import cn.m4399.operate.video.record.videolist.VideoListFragment;

/**
 * The game's screen recording: its settings, the recorder and the store of the videos it made.
 * A recording asks the player to let the SDK capture the screen (the system's dialog, from a page
 * of the SDK), lasts the duration chosen in the settings unless stopped before, and is then kept
 * in the store.
 */
public class VideoRecordContainer {
    /**
     * Created lazily under the class lock in getInstance and never reset.
     */
    private static VideoRecordContainer instance;

    public final VideoStorage videoStore = new VideoStorage();
    /**
     * Main-looper handler for the auto-stop timer, the projection's stop callback and postDelayed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScreenRecorder recorder;
    private MediaProjection projection;
    /**
     * Non-null from startRecording until finish; this is what turns away a second start.
     */
    private ResultCallback<String> callback;

    /**
     * Posted in onCapture and removed in stopRecording, so a stale timer can't end a later
     * recording early.
     */
    private final Runnable autoStop = new Runnable() {
        @Override
        public void run() {
            stopRecording();
        }
    };

    public static synchronized VideoRecordContainer getInstance() {
        if (instance == null) {
            instance = new VideoRecordContainer();
        }
        return instance;
    }

    public void postDelayed(Runnable action, long delayMillis) {
        handler.postDelayed(action, delayMillis);
    }

    /**
     * The settings dialog: the recording's duration and the microphone.
     */
    public void showSettings(Activity activity) {
        RecordSettings.showSettings(activity);
    }

    /**
     * The page of the recorded videos.
     */
    public void showVideos(Activity activity) {
        AbsActivity.with(activity, OperateActivity.class).fragment(VideoListFragment.class).start();
    }

    /**
     * Records the screen once the player allows it.
     *
     * @param callback Gets the video's path when the recording ends and is kept, or BAD when the
     *                 player refuses, a recording is already on, or no video file can be made.
     */
    public void startRecording(Activity activity, ResultCallback<String> callback) {
        // A request that comes while another is pending or recording is refused at once, before
        // any dialog opens; the running one keeps its callback.
        if (this.callback != null) {
            callback.onResult(AlResult.BAD);
            return;
        }
        // Set before the page starts, because onCapture reports through finish, which reads this
        // field.
        this.callback = callback;
        AbsActivity.with(activity, OperateActivity.class)
                .fragment(CaptureFragment.class)
                .theme(ResUtils.style("m4399.Operate.Theme.Activity.Translucent"))
                .start();
    }

    public boolean isRecording() {
        return recorder != null;
    }

    /**
     * The capture the player allowed, or null when refused.
     */
    void onCapture(MediaProjection capture) {
        // The file is made only once capture is granted; a refusal and a failed file both end in
        // BAD, with no recorder.
        String path = capture != null ? videoStore.obtainVideoFile(true) : null;
        if (path == null) {
            if (capture != null) {
                // A granted capture that can't be used is stopped, so the system capture doesn't
                // stay open.
                capture.stop();
            }
            finish(AlResult.BAD);
            return;
        }
        projection = capture;
        // The system may end the capture itself; the recording ends with it.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopRecording();
            }
        }, handler);
        // Declared outside the try so the catch can stop a recorder that was built but failed to
        // start.
        ScreenRecorder screen = null;
        try {
            screen = new ScreenRecorder(AppContext.context()).setOutputPath(path);
            recorder = screen.startRecording(projection);
        } catch (RuntimeException e) {
            // No encoder takes the screen's size, or the microphone is not allowed.
            Logger.error(e);
            if (screen != null) {
                screen.stopRecording();
            }
            // Undoes the steps: stop the recorder, end the capture, delete the partial file, then
            // release the callback with BAD.
            projection.stop();
            projection = null;
            FileUtils.delete(path);
            finish(AlResult.BAD);
            return;
        }
        // e.g. a selected duration of 30 gives 30000 ms; the long factor makes the product a long.
        handler.postDelayed(autoStop, RecordSettings.getSelectedDuration() * 1000L);
    }

    /**
     * Ends the recording and keeps its video in the store.
     */
    public void stopRecording() {
        // Returns early when nothing is recording, so the timer, the projection's onStop and the
        // player can all call this; only the first call does the work.
        if (recorder == null) {
            return;
        }
        handler.removeCallbacks(autoStop);
        // recorder is cleared before anything is stopped, so the onStop that projection.stop() may
        // bring finds nothing left and finish runs once.
        ScreenRecorder stopped = recorder;
        recorder = null;
        stopped.stopRecording();
        projection.stop();
        projection = null;
        // The video is stored under VideoModel.TYPE_NORMAL, the category VideoListFragment
        // declares.
        videoStore.createThumbnail(stopped.outputPath, VideoModel.TYPE_NORMAL);
        finish(new AlResult<>(AlResult.OK, stopped.outputPath));
    }

    private void finish(AlResult<String> result) {
        // The field is cleared before the call, so the callback can start a new recording at once.
        ResultCallback<String> cb = callback;
        callback = null;
        cb.onResult(result);
    }

    /**
     * Asks the player, through the system's dialog, to let the SDK capture the screen.
     */
    public static class CaptureFragment extends Fragment {
        /**
         * Identifies the consent dialog's answer in onActivityResult.
         */
        private static final int REQUEST_CAPTURE = 1;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            MediaProjectionManager manager = (MediaProjectionManager) getActivity()
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_CAPTURE) {
                return;
            }
            MediaProjectionManager manager = (MediaProjectionManager) getActivity()
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // A refusal, or a result with no Intent, reaches onCapture as null.
            getInstance().onCapture(resultCode == Activity.RESULT_OK && data != null
                    ? manager.getMediaProjection(resultCode, data) : null);
            getActivity().finish();
        }
    }
}
