/*
 * Records the screen into an MP4 file with MediaRecorder, fed by a virtual display from a
 * MediaProjection. The constructor fixes the video size once: it scales the real screen so its
 * short side is 480 or 720 pixels, then asks the device's AVC encoders for a size and frame rate
 * they accept. Callers set the output path, start recording with a projection, then stop, which
 * releases the display and the recorder. startRecording reads the voice setting each time to
 * decide whether to add a microphone track.
 */
package cn.m4399.operate.video.record.container;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

class ScreenRecorder {
    private static final int MAX_FRAME_RATE = 30;
    private static final int BITRATE_FACTOR = 6;
    private final int[] videoSize;
    String outputPath;
    MediaRecorder recorder;
    VirtualDisplay virtualDisplay;
    private final int densityDpi;

    public ScreenRecorder(Context context) {
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        DisplayMetrics windowDisplayMetrics = new DisplayMetrics();
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Real metrics include the system bar areas, so the ratio used below is that of the whole
        // physical screen.
        windowManager.getDefaultDisplay().getRealMetrics(windowDisplayMetrics);

        // Short-side target is 480 below Android 9 and 720 from Android 9 on.
        int boundary = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? 480 : 720;
        int width;
        int height;
        // The short side gets the boundary and the long side keeps the screen ratio. For example,
        // a 1080x2340 portrait screen on Android 9 gives width 720 and height 2340/1080*720 =
        // 1560; in landscape the two sides swap roles.
        if (windowDisplayMetrics.heightPixels > windowDisplayMetrics.widthPixels) {
            width = boundary;
            height = (int) ((windowDisplayMetrics.heightPixels * 1.0f
                    / windowDisplayMetrics.widthPixels) * boundary);
        } else {
            height = boundary;
            width = (int) ((windowDisplayMetrics.widthPixels * 1.0f
                    / windowDisplayMetrics.heightPixels) * boundary);
        }

        videoSize = pickVideoSize(width, height);
    }

    /**
     * Pick matched video size.
     *
     *  width              The expected width
     *  height             The expected height
     *  @return  {width, height, maxFrameRate}
     */
    private int[] pickVideoSize(int width, int height) {
        MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        MediaCodecInfo.VideoCapabilities videoCapabilities = null;
        // The largest scale factor found so far, capped at 1, for codecs that reject the full size.
        double bestScale = 0;
        // Walks every regular codec. The first AVC codec that accepts the aligned full size is
        // returned at once; otherwise the codec allowing the largest scale factor is remembered.
        for (MediaCodecInfo codeInfo : codecInfos) {
            String[] types = codeInfo.getSupportedTypes();
            for (String type : types) {

                /* MediaRecorder encodes video as AVC (H.264). */
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    MediaCodecInfo.CodecCapabilities codecCapabilities =
                            codeInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

                    if (codecCapabilities == null || codecCapabilities.getVideoCapabilities()
                            == null) {
                        continue;
                    }

                    MediaCodecInfo.VideoCapabilities capabilities =
                            codecCapabilities.getVideoCapabilities();
                    int maxAllowedWidth = capabilities.getSupportedWidths().getUpper();
                    int maxAllowedHeight = capabilities.getSupportedHeights().getUpper();
                    // Rounds down to the codec's alignment. For example, with an alignment of 16,
                    // a height of 1560 leaves 8 over and becomes 1552, while 720 stays 720.
                    int targetWidth = width % capabilities.getWidthAlignment() != 0
                            ? width - (width % capabilities.getWidthAlignment()) : width;
                    int targetHeight = height % capabilities.getHeightAlignment() != 0
                            ? height - (height % capabilities.getHeightAlignment()) : height;

                    if (maxAllowedWidth >= targetWidth && maxAllowedHeight >= targetHeight &&
                            capabilities.isSizeSupported(targetWidth, targetHeight)) {
                        int maxFrameRate = capabilities.getSupportedFrameRatesFor(
                                targetWidth, targetHeight).getUpper().intValue();
                        return new int[]{
                                targetWidth,
                                targetHeight,
                                maxFrameRate > MAX_FRAME_RATE ? MAX_FRAME_RATE : maxFrameRate
                        };
                    } else {
                        // This is the factor that fits the expected size inside the codec's upper
                        // bounds on both axes. For example, bounds of 1920x1088 against 720x1552
                        // give min(2.67, 0.70) = 0.70. A factor above 1 means the bounds fit but
                        // the size itself was rejected, and it is stored as 1.
                        double possibleScale = Math.min(
                                maxAllowedWidth * 1.0d / width, maxAllowedHeight * 1.0d / height
                        );
                        if (possibleScale > bestScale) {
                            bestScale = Math.min(1, possibleScale);

                            /* Save the matched capabilities. */
                            videoCapabilities = capabilities;
                        }
                    }
                }
            }
        }

        /* Cannot find or declare a size which is smaller or matches the target. */
        int matchedWidth = (int) (width * bestScale);
        int matchedHeight = (int) (height * bestScale);
        int maxFrameRate = MAX_FRAME_RATE;
        if (videoCapabilities != null) {
            // The scaled size is aligned down the same way as above. The frame rate is then
            // queried for that aligned size and capped at 30.
            matchedWidth = matchedWidth % videoCapabilities.getWidthAlignment() != 0
                    ? matchedWidth - (matchedWidth % videoCapabilities.getWidthAlignment())
                    : matchedWidth;
            matchedHeight = matchedHeight % videoCapabilities.getHeightAlignment() != 0
                    ? matchedHeight - (matchedHeight % videoCapabilities.getHeightAlignment())
                    : matchedHeight;

            maxFrameRate = videoCapabilities.getSupportedFrameRatesFor(
                    matchedWidth, matchedHeight).getUpper().intValue();

            /* Cap the frame rate. */
            maxFrameRate = maxFrameRate < MAX_FRAME_RATE ? maxFrameRate : MAX_FRAME_RATE;
        }
        return new int[] {
                matchedWidth,
                matchedHeight,
                maxFrameRate
        };
    }

    ScreenRecorder startRecording(MediaProjection mediaProjection) {
        // Read at every start, so a change made in the settings dialog applies to the next
        // recording.
        boolean isEnabledAudio = RecordSettings.isVoiceOn();

        recorder = new MediaRecorder();
        // MediaRecorder requires the sources before setOutputFormat and the encoders after it,
        // with the output file and size in between. The audio source and audio encoder are both
        // skipped when voice is off, so no audio track is declared.
        if (isEnabledAudio) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(videoSize[0], videoSize[1]);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (isEnabledAudio) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }

        // Evaluated left to right in int: pixels times frame rate, divided by 30, times 6. For
        // example, 720x1552 at 30 fps gives 6,704,640 bits per second, and the same size at 24 fps
        // gives 5,363,712.
        int bitrate = videoSize[0] * videoSize[1] * videoSize[2] / MAX_FRAME_RATE * BITRATE_FACTOR;
        recorder.setVideoEncodingBitRate(bitrate);
        recorder.setVideoFrameRate(videoSize[2]);
        try {
            // prepare must succeed before getSurface returns the input surface that the virtual
            // display below draws into.
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The virtual display mirrors the screen into the recorder's surface at the chosen size.
        // start is called only after the display is attached.
        virtualDisplay = mediaProjection.createVirtualDisplay("op-recorder",
                videoSize[0], videoSize[1], densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(), null, null);
        recorder.start();
        return this;
    }

    /**
     * Must be called before startRecording, which passes outputPath to setOutputFile.
     */
    ScreenRecorder setOutputPath(String dst) {
        outputPath = dst;
        return this;
    }

    void stopRecording() {
        // The display is detached and released before the recorder stops. Both fields are set to
        // null afterwards, so a second call does nothing.
        if (virtualDisplay != null) {
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (recorder != null) {
            // stop throws if no valid data was recorded, for example when stop follows start too
            // closely; the recorder is released below either way.
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }
}
