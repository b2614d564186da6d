/*
 * Downloads images over the network and either writes the raw bytes to a file or decodes them into
 * bitmaps held in an in-memory cache keyed by URL. downloadBitmap fills the cache asynchronously,
 * while getBitmap only reads it. A lookup therefore returns only what an earlier completed
 * download stored under the same URL.
 */
package cn.m4399.operate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.ImageFetcher;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class BitmapLoader {
    /**
     * Ceiling of 8 MiB (8,388,608 bytes) on a decoded bitmap's pixel memory before it is shrunk.
     */
    private static final int MAX_BITMAP_BYTES = 8 * 1024 * 1024;

    private final ImageFetcher.BitmapLruCache memoryCache = new ImageFetcher.BitmapLruCache();

    /**
     * Writes only when FileUtils reports the file usable. An exception is printed and not
     * rethrown, so callers get no signal of failure.
     */
    private void writeFile(String path, byte[] data) {
        File file = new File(path);
        if (FileUtils.isUsable(file)) {
            try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(data, 0, data.length);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    Bitmap getBitmap(String url) {
        return memoryCache.get(url);
    }

    void downloadToFile(final String path, final String url) {
        NetworkRequest.get().url(url).execute(new ResultCallback<NetworkResponse>() {
            @Override
            public void onResult(AlResult<NetworkResponse> result) {
                if (result.data() != null) {
                    writeFile(path, result.data().getBody());
                }
            }
        });
    }

    void downloadBitmap(final String url) {
        NetworkRequest.get().url(url).execute(new ResultCallback<NetworkResponse>() {
            @Override
            public void onResult(AlResult<NetworkResponse> result) {
                if (result.data() != null) {
                    byte[] bytes = result.data().getBody();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    if (bitmap == null) {
                        return;
                    }
                    // Pixel memory is the row stride times the height. For example, 16,000 row
                    // bytes by 3,000 rows gives 48,000,000.
                    int size = bitmap.getRowBytes() * bitmap.getHeight();
                    if (size > MAX_BITMAP_BYTES) {
                        // Scale down
                        float k = MAX_BITMAP_BYTES / (float) size;
                        // The ratio is rounded to one decimal with a US separator so that
                        // parseFloat always reads a dot. For example, 8,388,608 / 48,000,000 ≈
                        // 0.175 formats as "0.2", and both axes are then scaled by 0.2.
                        String value = new DecimalFormat("##0.0", new DecimalFormatSymbols(Locale.US)).format(k);

                        k = Float.parseFloat(value);
                        Matrix matrix = new Matrix();
                        matrix.setScale(k, k);

                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                    // The cache key is the request URL, which is the same string getBitmap is
                    // called with.
                    memoryCache.putBitmap(url, bitmap);
                }
            }
        });
    }
}
