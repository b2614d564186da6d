/*
 * Exercises the ad SDK's public entry classes end to end under Robolectric, in a plain
 * Application, against the process StubServerProcess keeps running. Every listener appends a short
 * text to one shared events list, and each test waits on that list through await before asserting
 * on its order and contents. initOk runs first in most tests and removes its own entry, so later
 * assertions start at index 0. Static failure switches on GDTAdSdk and TTAdSdk steer which
 * platform loads, and tearDown resets them so one test's setting cannot leak into the next.
 */
package com.elvatix.adunion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.elvatix.adunion.core.data.AdPlatformManager;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.listener.AuNativeAdListener;
import com.elvatix.adunion.listener.OnAuBannerAdListener;
import com.elvatix.adunion.listener.OnAuFullScreenVideoAdListener;
import com.elvatix.adunion.listener.OnAuInitListener;
import com.elvatix.adunion.listener.OnAuInterstitialAdListener;
import com.elvatix.adunion.listener.OnAuRewardVideoAdListener;
import com.elvatix.adunion.listener.OnAuSplashAdListener;
import com.elvatix.adunion.mads.banner.BannerController;
import com.elvatix.adunion.mads.interstitial.InterstitialAdController;
import com.elvatix.adunion.mads.personalize.SDKPersonalizeManager;
import com.elvatix.adunion.model.NativeAdSize;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import testsupport.StubServerProcess;

/**
 * The ad-union SDK's jobs through its entry classes, as the app's Ads class uses them (in a plain
 * application, without the app's own start), against
 * the stand-in server and the stand-in platform SDKs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdUnionJobsTest {
    /**
     * Filled from listener callbacks and read by the test thread. JUnit builds a new instance per
     * test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The server must be up before init asks it for config and before stats lines are read
        // back.
        StubServerProcess.ensureRunning();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Both flags are static, so any test that sets one would otherwise leave later tests
        // loading with a failing platform.
        GDTAdSdk.stubFailLoads = false;
        TTAdSdk.stubFailLoads = false;
    }

    private OnAuInitListener initListener() {
        return new OnAuInitListener() {
            @Override
            public void onSucceed() {
                events.add("init ok");
            }

            @Override
            public void onFailed(String message) {
                events.add("init failed: " + message);
            }
        };
    }

    /**
     * init is asynchronous; the wait ends once the listener has added one entry, either success or
     * failure, so callers read the result at index 0.
     */
    private void init(String appId) throws Exception {
        AdUnionSDK.init(RuntimeEnvironment.getApplication(), appId, false, initListener());
        await(() -> !events.isEmpty());
    }

    private void initOk() throws Exception {
        init("YOUR_APP_ID");
        // Removing the entry, not just reading it, lets each test assert on its own events
        // starting from index 0.
        assertEquals("init ok", events.remove(0));
    }

    @Test
    public void initLoadsTheConfigAndStartsTheStats() throws Exception {
        // Taking the mark before init means only stats lines written by this init are searched,
        // not ones left by earlier tests.
        long mark = StubServerProcess.statsMark();
        initOk();
        // The banner position in the loaded config lists two platforms, the pair the fall-through
        // test relies on.
        assertEquals(2, AdPlatformManager.getAdPositionMeta("1", "YOUR_BANNER_POS_ID").adPositionList.size());
        await(() -> StubServerProcess.statsSince(mark).stream()
                .anyMatch(line -> line.startsWith("/mobile-union/device.log {type=2, appId=YOUR_APP_ID, env=pro")));
    }

    @Test
    public void initFailsForAnEmptyAppIdAndForAnAppTheServerRefuses() throws Exception {
        init("");
        assertEquals("init failed: " + AdUnionErrorCode.NO_APP_ID, events.remove(0));
        // The second call's entry lands at index 0 only because the first one was removed just
        // above.
        init("UNKNOWN_APP");
        assertEquals("init failed: unknown app_id UNKNOWN_APP", events.remove(0));
    }

    @Test
    public void splashShowsInItsContainer() throws Exception {
        initOk();
        FrameLayout container = new FrameLayout(activity);
        new AdUnionSplash().loadSplashAd(activity, container, "YOUR_SPLASH_AD_ID", new OnAuSplashAdListener() {
            @Override
            public void onSplashDismissed() {
                events.add("dismissed");
            }

            @Override
            public void onSplashExposure() {
                events.add("exposure");
            }

            @Override
            public void onSplashClicked() {
            }

            @Override
            public void onSplashLoadFailed(String message) {
                events.add("failed " + message);
            }
        });
        await(() -> !events.isEmpty());
        // Index 0 must be the exposure rather than a failed message, and the container must then
        // hold the platform's view.
        assertEquals("exposure", events.get(0));
        assertTrue(container.getChildCount() > 0);
    }

    private OnAuBannerAdListener bannerListener(final FrameLayout container) {
        return new OnAuBannerAdListener() {
            @Override
            public void onBannerLoaded(View view) {
                // Adding the view here makes the container's child count a direct record of how
                // many banners loaded.
                container.addView(view);
                events.add("banner loaded");
            }

            @Override
            public void onBannerFailed(String message) {
                events.add("banner failed " + message);
            }

            @Override
            public void onBannerClicked() {
                events.add("banner clicked");
            }

            @Override
            public void onBannerClosed() {
            }
        };
    }

    @Test
    public void bannerBuiltBeforeInitLoadsIntoItsContainerOnceInitIsDone() throws Exception {
        // With TTAdSdk failing, the banner can only come from GDTAdSdk, whose view is the one that
        // stops taking clicks after teardown below.
        TTAdSdk.stubFailLoads = true;
        FrameLayout container = new FrameLayout(activity);
        AdUnionBanner banner = new AdUnionBanner(activity, "YOUR_BANNER_POS_ID", bannerListener(container));
        initOk();
        // Drops anything the banner reported before loadAd, so index 0 belongs to this load.
        events.clear();
        banner.loadAd();
        await(() -> !events.isEmpty());
        assertEquals("banner loaded", events.get(0));
        assertEquals(1, container.getChildCount());
        container.getChildAt(0).performClick();
        // performClick runs the callback at once, so no wait is needed before reading index 1.
        assertEquals("banner clicked", events.get(1));
        // Torn down, the platform's banner takes no more clicks (GDT's: Pangle fails its loads here).
        BannerController.getInstance().onDestroy("YOUR_BANNER_POS_ID");
        container.getChildAt(0).performClick();
        // Still two entries, loaded and the first click, so the second click reached no listener.
        assertEquals(2, events.size());

        // No listener and a position the config lacks: the failure reaches no one.
        new AdUnionBanner(activity, "NO_SUCH_POS_ID", null);
        // Running the main looper's queued tasks makes the unheard failure path execute inside
        // this test, so an exception from it would fail the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPlatformThatFailsFallsThroughToTheNext() throws Exception {
        initOk();
        // GDTAdSdk failing means each load must move on to the position's other platform to report
        // loaded.
        GDTAdSdk.stubFailLoads = true;
        FrameLayout container = new FrameLayout(activity);
        // Two rounds check that a second banner on the same position falls through again; each
        // entry is removed so the next round reads index 0.
        for (int i = 0; i < 2; i++) {
            AdUnionBanner banner = new AdUnionBanner(activity, "YOUR_BANNER_POS_ID", bannerListener(container));
            banner.loadAd();
            await(() -> !events.isEmpty());
            assertEquals("banner loaded", events.remove(0));
        }
    }

    @Test
    public void interstitialLoadsAndShows() throws Exception {
        initOk();
        InterstitialAdController controller = InterstitialAdController.getInstance();
        controller.preload(activity, "YOUR_INTERSTITIAL_POS_ID", new OnAuInterstitialAdListener() {
            @Override
            public void onInterstitialLoaded() {
                events.add("loaded");
            }

            @Override
            public void onInterstitialLoadFailed(String message) {
                events.add("failed " + message);
            }

            @Override
            public void onInterstitialClicked() {
            }

            @Override
            public void onInterstitialClosed() {
                events.add("closed");
            }
        });
        await(() -> !events.isEmpty());
        assertEquals("loaded", events.remove(0));
        // show is called only after loaded, and the wait on closed shows the show path runs
        // through to close without any further calls from the test.
        controller.show("YOUR_INTERSTITIAL_POS_ID");
        await(() -> events.contains("closed"));
    }

    @Test
    public void nativeAdLoadsItsView() throws Exception {
        initOk();
        // A one-slot array gives the anonymous listener somewhere to store the view, as captured
        // locals must stay effectively final.
        final View[] loaded = new View[1];
        new AdUnionNative(activity, "YOUR_NATIVE_POS_ID", new NativeAdSize(356, 0), new AuNativeAdListener() {
            @Override
            public void onNativeAdLoaded(View view) {
                loaded[0] = view;
                events.add("loaded");
            }

            @Override
            public void onNativeAdError(String message) {
                events.add("failed " + message);
            }

            @Override
            public void onNativeAdClicked() {
            }

            @Override
            public void onNativeAdClosed() {
            }

            @Override
            public void onNativeAdExposure() {
            }
        });
        await(() -> !events.isEmpty());
        assertEquals("loaded", events.get(0));
        assertNotNull(loaded[0]);
    }

    @Test
    public void rewardVideoPreloadsThenShowsWithItsCallbacks() throws Exception {
        initOk();
        // No load call follows: building the object starts the preload, and the test waits for its
        // loaded entry.
        AdUnionRewardVideo video = new AdUnionRewardVideo(activity, "YOUR_REWARD_VIDEO_POS_ID", new OnAuRewardVideoAdListener() {
            @Override
            public void onVideoAdLoaded() {
                events.add("loaded");
            }

            @Override
            public void onVideoAdFailed(String message) {
                events.add("failed " + message);
            }

            @Override
            public void onVideoAdShow() {
                events.add("show");
            }

            @Override
            public void onVideoAdClicked() {
            }

            @Override
            public void onVideoAdComplete() {
                events.add("complete");
            }

            @Override
            public void onVideoAdClosed() {
                events.add("closed");
            }
        });
        await(() -> !events.isEmpty());
        assertEquals("loaded", events.remove(0));
        // isReady is checked after loaded to confirm the preloaded ad is held for show.
        assertTrue(video.isReady());
        video.show();
        await(() -> events.contains("closed"));
        // With loaded already removed, show must be the first callback of playback; complete only
        // has to appear somewhere before or after closed.
        assertEquals("show", events.get(0));
        assertTrue(events.contains("complete"));
    }

    @Test
    public void fullScreenVideoPreloadsThenShows() throws Exception {
        initOk();
        // Like the reward video, construction alone starts the preload; the skipped flag from
        // completion is not recorded.
        AdUnionFullScreenVideo video = new AdUnionFullScreenVideo(activity, "YOUR_FULL_VIDEO_POS_ID", 1, new OnAuFullScreenVideoAdListener() {
            @Override
            public void onVideoAdLoaded() {
                events.add("loaded");
            }

            @Override
            public void onVideoAdFailed(String message) {
                events.add("failed " + message);
            }

            @Override
            public void onVideoAdShow() {
                events.add("show");
            }

            @Override
            public void onVideoAdClosed() {
                events.add("closed");
            }

            @Override
            public void onAdVideoBarClick() {
            }

            @Override
            public void onVideoAdComplete(boolean skipped) {
            }
        });
        await(() -> !events.isEmpty());
        assertEquals("loaded", events.remove(0));
        assertTrue(video.isReady());
        video.show();
        await(() -> events.contains("closed"));
        assertEquals("show", events.get(0));
    }

    @Test
    public void personalizeSwitchReachesThePlatforms() throws Exception {
        initOk();
        // The mapping is inverted: disabling personalization leaves GlobalSetting at 1, enabling
        // it at 0, and both values are read straight after each call.
        SDKPersonalizeManager.setPersonalizeEnabled(false);
        assertEquals(1, GlobalSetting.getPersonalizedState());
        SDKPersonalizeManager.setPersonalizeEnabled(true);
        assertEquals(0, GlobalSetting.getPersonalizedState());
    }
}
