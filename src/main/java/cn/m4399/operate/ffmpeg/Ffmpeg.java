/*
 * Java entry points to a native FFmpeg library, which must be loaded before any call. execute and
 * the deprecated runCmd forward the argument array with a null callbacks string and return the
 * native int result. @Keep preserves the native method names.
 */
package cn.m4399.operate.ffmpeg;

import android.support.annotation.Keep;

public class Ffmpeg {

    @Deprecated
    public static int runCmd(String[] urlAndArgs) {
        return cmd(urlAndArgs, null);
    }

    public static int execute(String[] commandLine) {
        return exec(commandLine, null);
    }

    @Keep
    public static native int exec(String[] commandLine, String callbacks);

    @Keep
    public static native int waitFor(int taskId);

    @Deprecated
    @Keep
    public static native int cmd(String[] urlAndArgs, String callbacks);

    @Keep
    public static native void cancel(int taskId);
}
