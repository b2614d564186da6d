/*
 * Rebuilds a file from an old file and a VCDIFF patch. The old file is read whole into memory as
 * the dictionary, the patch is streamed through the decoder, and the decoded bytes are copied to
 * the output. Every failure ends in return code 1 and a log line.
 */
package cn.m4399.operate.upgrade;

import com.davidehrmann.vcdiff.VCDiffDecoderBuilder;

import cn.m4399.operate.support.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Applies a VCDIFF (RFC 3284) patch, such as one made by xdelta3 without secondary compression,
 * application header or checksums (xdelta3 -e -S none -A -n), with the vcdiff-core library.
 */
final class VcdiffPatch {
    private VcdiffPatch() {
    }

    /**
     * Writes the file the patch makes from the input; 0 when done, 1 when the files can't be
     * read or written or the patch doesn't fit the input.
     */
    static int apply(String patch, String input, String output) {
        try {
            // The target size limit is raised to Integer.MAX_VALUE so the decoder doesn't refuse
            // large outputs.
            InputStream target = VCDiffDecoderBuilder.builder().withMaxTargetFileSize(Integer.MAX_VALUE)
                    .buildInputStream(new FileInputStream(patch), readAll(input));
            OutputStream out = new FileOutputStream(output);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = target.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                target.close();
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            Logger.warn("Patch %s failed: %s", patch, e);
            return 1;
        }
    }

    /**
     * Holds the whole file in one array, so memory use grows with the input's size.
     */
    private static byte[] readAll(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
