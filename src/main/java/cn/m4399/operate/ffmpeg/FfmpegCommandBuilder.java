package cn.m4399.operate.ffmpeg;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects FFmpeg command-line arguments in call order; since FFmpeg options apply to the next
 * input or output, the order of calls matters.
 */
public class FfmpegCommandBuilder {

    private final List<String> args = new ArrayList<>();

    /**
     * Sets the video frame rate
     */
    public FfmpegCommandBuilder frameRate(float frameRate) {
        args.add("-r");
        // Float.toString gives values like "30.0", which FFmpeg accepts as a rate.
        args.add(Float.toString(frameRate));
        return this;
    }

    /**
     * Sets threads for video
     */
    public FfmpegCommandBuilder threads(int numThreads) {
        args.add("-threads");
        args.add(Integer.toString(numThreads));
        return this;
    }

    /**
     * Sets the frame size
     */
    public FfmpegCommandBuilder size(int width, int height) {
        args.add("-s");
        // For example, 1280 and 720 produce "1280x720".
        args.add(width + "x" + height);
        return this;
    }

    /**
     * Sets the recording duration
     */
    public FfmpegCommandBuilder duration(long duration) {
        args.add("-t");
        // The value is passed in milliseconds, so 1500 produces "1500ms".
        args.add(formatTime(duration));
        return this;
    }

    /**
     * Adds a arg
     */
    public FfmpegCommandBuilder addArg(String arg) {
        // Does the same as appendArg; both simply append a raw argument.
        args.add(arg);
        return this;
    }

    /**
     * Returns the array of args to be passed to FFMpeg
     */
    public String[] build() {
        // Returns a fresh array; the builder can still be changed afterwards without affecting it.
        return args.toArray(new String[0]);
    }

    /**
     * Sets the audio codec
     */
    public FfmpegCommandBuilder audioCodec(String codec) {
        args.add("-acodec");
        args.add(codec);
        return this;
    }

    /**
     * Clears the argument list.
     */
    public void clear() {
        // Returns void, unlike the other methods, so it cannot be chained.
        args.clear();
    }

    /**
     * Overwrites the outfile without asking
     */
    public FfmpegCommandBuilder overwrite() {
        args.add("-y");
        return this;
    }

    /**
     * Sets the start time offset
     */
    public FfmpegCommandBuilder startTime(long startOffset) {
        args.add("-ss");
        // Placed before input() this makes FFmpeg seek in the input; placed after it, the offset
        // applies to the output.
        args.add(formatTime(startOffset));
        return this;
    }

    /**
     * Sets the list of key frames
     */
    public FfmpegCommandBuilder keyFrames(String keyframes) {
        args.add("-force_key_frames");
        args.add(keyframes);
        return this;
    }

    /**
     * Sets the format
     */
    public FfmpegCommandBuilder format(String format) {
        args.add("-f");
        args.add(format);
        return this;
    }

    /**
     * Sets the input path
     */
    public FfmpegCommandBuilder input(String input) {
        args.add("-i");
        args.add(input);
        return this;
    }


    /**
     * Adds the arg to the end
     */
    public FfmpegCommandBuilder appendArg(String arg) {
        args.add(arg);
        return this;
    }

    /**
     * Sets the video codec
     */
    public FfmpegCommandBuilder videoCodec(String vcodec) {
        args.add("-vcodec");
        args.add(vcodec);
        return this;
    }

    /**
     * Sets the video sync method
     */
    public FfmpegCommandBuilder videoSync(String syncMethod) {
        args.add("-vsync");
        args.add(syncMethod);
        return this;
    }

    /**
     * Uses FFmpeg's duration unit suffix, so 2000 becomes "2000ms" instead of being read as
     * seconds.
     */
    private String formatTime(long time) {
        return time + "ms";
    }
}
