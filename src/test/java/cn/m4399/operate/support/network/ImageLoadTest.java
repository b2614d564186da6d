/*
 * Checks two paths of ImageFetcher through NetworkImageView: an image put into a second view after
 * it is cached still runs the transformers, and a URL the stub server has no image for ends with a
 * failed result passed to the callback.
 */
package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;

import cn.m4399.operate.support.AlResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testsupport.Sdk;

/**
 * The SDK's images (avatars, channel icons): one already in the fetcher's cache goes through its
 * transformers as a fresh one does, and a load that fails is told as failed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageLoadTest {
    private static NetworkImageView view(Activity activity) {
        NetworkImageView view = new NetworkImageView(activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Test
    public void aCachedImageIsTransformedAndAFailedLoadIsToldAsFailed() throws Exception {
        Activity activity = Sdk.start();
        ImageFetcher fetcher = ImageFetcher.create(ImageFetcher.CACHE_NETWORK);
        List<String> transformed = new ArrayList<>();
        // The transformer records each run and returns the drawable unchanged, so the list's size
        // counts the loads that went through it.
        fetcher.url("https://pay.example/openapiv2/recharge.html?ac=captcha").transformers(drawable -> {
            transformed.add("image");
            return drawable;
        });
        fetcher.into(view(activity));
        // The fetcher hands loaded images over in batches, 100 ms apart.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return transformed.size() == 1;
        });
        // Same fetcher and URL again, now served from the cache; the count reaching 2 at once,
        // with no idling, shows the transformer ran on the cached image straight away.
        fetcher.into(view(activity));
        assertEquals(2, transformed.size());

        List<AlResult<Void>> results = new ArrayList<>();
        // The callback collects each result, so awaiting a non-empty list and then checking the
        // first shows the failure is reported to the caller.
        fetcher.url("https://pay.example/no-such.png").setCallback(results::add).into(view(activity));
        await(() -> !results.isEmpty());
        assertFalse(results.get(0).success());
    }
}
