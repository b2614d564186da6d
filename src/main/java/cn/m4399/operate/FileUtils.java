/*
 * Creates, joins, reads, writes and deletes files by path, answering success as a boolean and
 * returning null or false on IO failures instead of throwing.
 */
package cn.m4399.operate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * File helpers of the SDK.
 */
public class FileUtils {
    /**
     * A directory that exists, or can be made, and can be written.
     */
    public static boolean isAvailable(String dir) {
        File file = new File(dir);
        // A path holding an ordinary file is neither a directory nor can be made one, so it gives
        // false.
        return (file.isDirectory() || file.mkdirs()) && file.canWrite();
    }

    /**
     * A file that exists, or can be made with its parent directories, and can be written.
     */
    public static boolean isUsable(File file) {
        // The file is created first if needed, so calling this can leave a new empty file behind.
        return createFile(file.getPath()) && file.canWrite();
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * Makes the file at the path, joined with the names, and its parent directories; true when it
     * is there.
     */
    public static boolean createFile(String path, String... names) {
        File file = join(path, names);
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked; a missing parent makes createNewFile throw,
                // which gives false.
                parent.mkdirs();
            }
            // An existing file is kept as is; a directory at the path is not a file, and
            // createNewFile then returns false.
            return file.isFile() || file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Makes the directory at the path, joined with the names; true when it is there.
     */
    public static boolean createDirectory(String path, String... names) {
        File dir = join(path, names);
        // An existing ordinary file at the path makes mkdirs fail, so this gives false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The path joined with the names, e.g. joinPath("/a", "b", "c.mp4") is "/a/b/c.mp4".
     */
    public static String joinPath(String path, String... names) {
        return join(path, names).getPath();
    }

    private static File join(String path, String[] names) {
        File file = new File(path);
        for (String name : names) {
            file = new File(file, name);
        }
        // With no names the path alone is returned.
        return file;
    }

    /**
     * Lets other apps read the file, or list the directory: the system installer reads an apk
     * kept in the SDK's own folders.
     */
    public static boolean makeAccessible(String path) {
        File file = new File(path);
        // Passing false as the second argument sets the permission for all users, not only the
        // owner.
        boolean readable = file.setReadable(true, false);
        // Readability is set before the check, so it is always attempted; a directory also needs
        // the execute bit to be entered, and both must succeed.
        return file.isDirectory() ? file.setExecutable(true, false) && readable : readable;
    }

    /**
     * Deletes the file; true when it is no longer there.
     */
    public static boolean delete(String path) {
        File file = new File(path);
        // A path that was never there also gives true, since it no longer exists.
        return file.delete() || !file.exists();
    }

    /**
     * The file's text in UTF-8, or null when it can't be read.
     */
    public static String readText(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // The whole file is gathered in memory before decoding, so a UTF-8 character split
                // across buffers still decodes whole.
                return new String(out.toByteArray(), Charset.forName("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the text in UTF-8 in place of the file's content, making its parent directories.
     */
    public static boolean writeText(String path, String text) {
        // Creating the file first makes any missing parent directories, which FileOutputStream
        // alone would not.
        if (!createFile(path)) {
            return false;
        }
        try {
            // Opening truncates the file, so the text replaces any earlier content.
            OutputStream out = new FileOutputStream(path);
            try {
                out.write(text.getBytes(Charset.forName("UTF-8")));
                return true;
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
