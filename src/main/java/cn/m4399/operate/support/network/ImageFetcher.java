/*
 * Loads images over the shared Volley request queue and binds them to network image views. A
 * builder-style setup takes the URL, placeholder, error image, headers, transformers and an error
 * callback. The cache mode sets two separate layers: an in-memory bitmap LRU, or a cache that
 * never stores, and whether the queue may cache responses. Builder calls store their values on the
 * fetcher itself, so into() uses whatever was set last, and settings made on the shared instance
 * carry over to every later caller.
 */
package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

import java.util.HashMap;
import java.util.Map;

public class ImageFetcher extends ImageLoader {
    public static final int CACHE_NONE = 0; // No caching.
    public static final int CACHE_MEMORY = 1; // Request queue response caching only.
    public static final int CACHE_NETWORK = 2; // In-memory bitmap caching only.
    public static final int CACHE_ALL = 3; // Request queue and in-memory bitmap caching.

    static ImageFetcher instance;

    /**
     * Extra request headers, created on the first addHeader call; null means image requests send
     * an empty header map.
     */
    private Map<String, String> headers;
    /**
     * Zero means unset for both resource ids: into() then leaves the view's own placeholder and
     * error image untouched.
     */
    private int defaultImageResId;
    private int errorImageResId;
    private int cacheMode;

    private String imageUrl;
    private DrawableTransformer[] transformers;
    private ResultCallback<Void> callback;

    private ImageFetcher(RequestQueue queue, BitmapCache cache) {
        super(queue, cache);
    }

    /**
     * Returns a singleton of {@link ImageFetcher}
     */
    public static ImageFetcher getInstance() {
        // Created on first call with CACHE_NETWORK, so the shared fetcher keeps decoded bitmaps in
        // memory but asks the queue not to cache responses.
        if (instance == null) {
            instance = create(CACHE_NETWORK);
        }
        return instance;
    }

    /**
     * Make a new {@link ImageFetcher} with image cache mode
     *
     * @param mode The cache mode for images that used by
     *             {@link NetworkImageView} and {@link ImageFetcher}
     * @return ImageFetcher instance
     */
    public static ImageFetcher create(int mode) {
        BitmapCache bitmapCache;
        // The two modes without bitmap caching get a cache that never stores; every other value,
        // unknown ones included, falls back to the 8 MiB LRU.
        switch (mode) {
            case CACHE_NONE:
            case CACHE_MEMORY:
                bitmapCache = new NoOpBitmapCache();
                break;
            case CACHE_NETWORK:
            case CACHE_ALL:
            default:
                bitmapCache = new BitmapLruCache();
                break;
        }
        // Reads the queue built by NetworkHelper.init, which therefore must have run before any
        // fetcher is created.
        ImageFetcher res = new ImageFetcher(NetworkHelper.requestQueue, bitmapCache);
        // Kept for makeImageRequest, which derives the queue caching flag from it.
        res.cacheMode = mode;
        return res;
    }

    public ImageFetcher defaultImage(int res) {
        this.defaultImageResId = res;
        return this;
    }

    public ImageFetcher setCallback(ResultCallback<Void> callback) {
        this.callback = callback;
        return this;
    }

    public ImageFetcher url(String url) {
        this.imageUrl = url;
        return this;
    }

    public ImageFetcher addHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(key, value);
        return this;
    }

    public ImageFetcher transformers(DrawableTransformer... transformers) {
        this.transformers = transformers;
        return this;
    }

    public ImageFetcher errorImage(int res) {
        this.errorImageResId = res;
        return this;
    }

    @Override
    protected Request<Bitmap> makeImageRequest(
            String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
        Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onGetImageSuccess(cacheKey, response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        };
        // Bitmaps decode as ARGB_8888, four bytes per pixel, which is what BitmapLruCache counts
        // against its budget.
        Request<Bitmap> request = new ImageRequest(requestUrl, listener, maxWidth, maxHeight, scaleType, Bitmap.Config.ARGB_8888, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                // Returns a fresh copy each time, so the queue never holds the fetcher's own map;
                // with no headers set it gets an empty map.
                if (headers != null) {
                    return new HashMap<>(headers);
                }
                return new HashMap<>();
            }
        };
        // Example: CACHE_ALL sets this flag and also uses the LRU, while CACHE_NETWORK clears it
        // and relies on the LRU alone.
        request.setShouldCache(cacheMode == CACHE_MEMORY || cacheMode == CACHE_ALL);
        return request;
    }

    @Override
    protected void onGetImageError(String cacheKey, VolleyError error) {
        // The base loader first delivers the error to waiting views; the callback hears only
        // failures, since success handling is not overridden here.
        super.onGetImageError(cacheKey, error);

        if (callback != null) {
            callback.onResult(AlResult.BAD);
        }
    }

    public void into(NetworkImageView imageView) {
        // Zero ids are skipped so a view's existing placeholder and error image stay in place.
        if (defaultImageResId != 0) {
            imageView.setDefaultImageResId(defaultImageResId);
        }
        if (errorImageResId != 0) {
            imageView.setErrorImageResId(errorImageResId);
        }
        // Transformers travel with the URL so the view can apply them when the bitmap arrives.
        imageView.setImageUrl(imageUrl, this, transformers);
    }

    public void into(AllowSameURLNetworkImageView imageView) {
        if (defaultImageResId != 0) {
            imageView.setDefaultImageResId(defaultImageResId);
        }
        if (errorImageResId != 0) {
            imageView.setErrorImageResId(errorImageResId);
        }
        imageView.setImageUrl(imageUrl, this, transformers);
    }

    public interface BitmapCache extends ImageLoader.ImageCache {
    }

    /**
     * Always reports a miss and drops every store, so each image lookup goes through the request
     * queue.
     */
    static class NoOpBitmapCache implements BitmapCache {
        @Override
        public Bitmap getBitmap(String url) {
            return null;
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            // Do nothing.
        }
    }

    public static class BitmapLruCache extends LruCache<String, Bitmap> implements
            BitmapCache {
        /**
         * Budget of 8 MiB (8,388,608), measured in bytes by sizeOf.
         */
        private static final int MAX_CACHE_SIZE = 1024 * 1024 * 8;

        public BitmapLruCache() {
            super(MAX_CACHE_SIZE);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Bytes per row times rows: a 100x100 ARGB_8888 bitmap counts 400 × 100 = 40,000
            // bytes, so about 209 of them fit before eviction starts.
            return value.getRowBytes() * value.getHeight();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }

    /**
     * Turns a decoded bitmap into the drawable a NetworkImageView shows; if the last transformer
     * returns null, the view falls back to the raw bitmap.
     */
    public interface DrawableTransformer {
        Drawable transform(BitmapDrawable bitmapDrawable);
    }
}
