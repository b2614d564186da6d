/*
 * Computes MD5 digests of text or file contents as lowercase hex, and compares a file's digest
 * with an expected one.
 */
package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests in lowercase hex.
 */
public final class FileHasher {
    private FileHasher() {
    }

    public static String hash(String text) {
        try {
            // Text is hashed as UTF-8 bytes, so the digest is the same on every device.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each of the 16 digest bytes becomes two hex digits, 32 characters in all; a
                // negative byte such as -1 is formatted unsigned, as "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The md5 of a file's bytes, or null when it can't be read.
     */
    public static String hash(File file) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                // The file is read in 8192-byte chunks so its size does not decide the memory
                // used.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    md5.update(buffer, 0, count);
                }
            } finally {
                // The stream is closed even when a read fails partway.
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException e) {
            // A missing or unreadable file gives null rather than an exception.
            return null;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The file exists and its md5 is the given one, in either case.
     */
    public static boolean md5Matches(String path, String md5) {
        String hash = hash(new File(path));
        // A missing file or a null expected value gives false.
        return hash != null && hash.equalsIgnoreCase(md5);
    }
}
