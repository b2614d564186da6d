package cn.m4399.operate;

import java.io.File;

/**
 * File helpers of the SDK.
 */
public class FileUtils {
    /**
     * A directory that exists, or can be made, and can be written.
     */
    public static boolean isAvailable(String dir) {
        File file = new File(dir);
        return (file.isDirectory() || file.mkdirs()) && file.canWrite();
    }
}
