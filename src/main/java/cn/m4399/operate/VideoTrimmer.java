/*
 * Runs each trim on its own worker thread. The FFmpeg arguments are built and onStart is called on
 * the caller's thread, the worker waits for FFmpeg's exit code, and the outcome is posted to the
 * main looper. taskId holds the running task or -1; it is volatile because the worker writes it
 * and release reads it.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.ffmpeg.Ffmpeg;
import cn.m4399.operate.ffmpeg.FfmpegCommandBuilder;
import cn.m4399.operate.support.Logger;

/**
 * Cuts a part of a video into a file of its own with FFmpeg, which must be loaded
 * (FfmpegDynamicLoadHelper); the streams are copied, not encoded again. The callback is called
 * on the main thread; without the FFmpeg library the trim finishes as failed.
 */
public class VideoTrimmer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile int taskId = -1;

    public void trim(String input, final long beginMs, long endMs, final String output,
                     final TrimCallback callback) {
        // For example, a begin of 2000 ms and an end of 5000 ms give a start of 2000 ms and a
        // duration of 3000 ms.
        final String[] command = new FfmpegCommandBuilder()
                .overwrite()
                .startTime(beginMs)
                .input(input)
                .duration(endMs - beginMs)
                .videoCodec("copy")
                .audioCodec("copy")
                .appendArg(output)
                .build();
        callback.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    taskId = Ffmpeg.execute(command);
                    // Exit code 0 is success; any other code finishes as failed.
                    ok = Ffmpeg.waitFor(taskId) == 0;
                } catch (Throwable e) {
                    // UnsatisfiedLinkError when the library is not loaded.
                    Logger.error(e);
                    ok = false;
                }
                taskId = -1;
                final boolean result = ok;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            // Progress is reported only once, as 1, just before a successful
                            // finish.
                            callback.onProgress(1);
                        }
                        callback.onFinish(result, output);
                    }
                });
            }
        }, "video-trimmer").start();
    }

    /**
     * Cancels a trim that is still running.
     */
    public void release() {
        // Read once, so the check and the cancel use the same id even if the worker resets it
        // meanwhile.
        int running = taskId;
        if (running != -1) {
            try {
                Ffmpeg.cancel(running);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }
}
