/*
 * Starts the real MainActivity so its start-up sets up Ads, and each test then calls Ads statics
 * as a game would. Which ad was shown is read from MobclickAgent's recorded events through
 * shownTypes, and also from the view tree where a view is expected. setUp waits until the native
 * position's config is known, so no test calls Ads before the config exists. tearDown drives the
 * activity to destroyed so its state ends with the test.
 */
package com.zenbevio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elvatix.adunion.core.data.AdPlatformManager;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.smg.bpb.m4399.R;
import com.umeng.analytics.MobclickAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import testsupport.StubServerProcess;
import testsupport.Views;

/**
 * The ad calls a game makes through the app's Ads statics, and the splash on return to the
 * foreground; what was shown is read from the screen and from the analytics events Ads sends.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StubServerProcess.ensureRunning();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits until the native position of type "4" has config, which means the config has
        // arrived from the server.
        await(() -> AdPlatformManager.getAdPositionMeta("4", "YOUR_NATIVE_POS_ID") != null);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** The ad types of the events Ads sent, in order: the one whose count is 1. */
    private static List<String> shownTypes() {
        List<String> types = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> event : MobclickAgent.getEvents()) {
            for (Map.Entry<String, Object> count : event.getValue().entrySet()) {
                // Comparing against Integer 1 with equals skips null and non-Integer values
                // without failing.
                if (Integer.valueOf(1).equals(count.getValue())) {
                    types.add(count.getKey());
                }
            }
        }
        return types;
    }

    /**
     * Runs about 20 rounds of main-looper idling with 20 ms sleeps, roughly 400 ms, so that work
     * posted from background threads gets run. It is used where the check is that nothing new
     * appeared, or to let a first load finish.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void theSplashShowsWhenTheGameComesBackToTheForeground() throws Exception {
        controller.pause().stop();
        // Back more than 10 s after going to the background: the splash shows.
        Ads.setLastSplashTime(AppUtils.currentTimeSeconds() - 11);
        // Clears earlier starts so the next started activity is the one caused by the return to
        // the foreground.
        shadowOf(activity).clearNextStartedActivities();
        controller.restart().resume();
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashAdActivity.class.getName(), splash.getComponent().getClassName());

        // Builds the splash activity from its intent; its container gets a child once the ad has
        // loaded.
        SplashAdActivity splashActivity = Robolectric.buildActivity(SplashAdActivity.class, splash).setup().get();
        FrameLayout container = splashActivity.findViewById(R.id.layout_splash_container);
        await(() -> container.getChildCount() > 0);
        assertTrue(shownTypes().contains("splash_times"));
    }

    @Test
    public void displayBannerShowsItAtTheTopAndHideBannerHidesIt() throws Exception {
        Ads.displayBanner();
        await(() -> !Views.find(activity.getWindow().getDecorView(), UnifiedBannerView.class).isEmpty());
        // The banner's parent is the container that hideBanner acts on.
        View container = (View) Views.find(activity.getWindow().getDecorView(), UnifiedBannerView.class).get(0).getParent();
        Ads.hideBanner();
        // Hiding sets INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertTrue(shownTypes().contains("banner_times"));
    }

    @Test
    public void showInterstitialKeepsItsCooldownAndItsRotation() throws Exception {
        // A zero last ad time puts the last ad far enough back that the cooldown never blocks this
        // call.
        Ads.lastAdTime = 0;
        // Step 1, a full-screen video that is not loaded yet: a native ad instead.
        Ads.showInterstitial("level 1");
        await(() -> shownTypes().size() == 1);
        assertEquals("native_times", shownTypes().get(0));
        // Within 25 s of an ad: nothing.
        Ads.showInterstitial("level 2");
        settle();
        assertEquals(1, shownTypes().size());
        // Step 2, a reward video that is not loaded: the full-screen video, loaded since step 1.
        Ads.lastAdTime = 0;
        Ads.showInterstitial("level 3");
        await(() -> shownTypes().size() == 2);
        assertEquals("interstitial_times", shownTypes().get(1));
        // Steps 3 to 5: native, and videos turn into native within 120 s of a video.
        for (int step = 3; step <= 5; step++) {
            Ads.lastAdTime = 0;
            Ads.showInterstitial("level " + step);
            // Copied into a final local for the await lambda.
            final int shown = step;
            await(() -> shownTypes().size() == shown);
            assertEquals("native_times", shownTypes().get(step - 1));
        }
    }

    @Test
    public void showRewardVideoShowsTheRewardVideoOnceItIsLoaded() throws Exception {
        // The first call finds nothing loaded yet, and settle lets a load finish. before counts
        // what was shown so far, so the second call's entry is the one at that index.
        Ads.showRewardVideo();
        settle();
        int before = shownTypes().size();
        Ads.showRewardVideo();
        await(() -> shownTypes().size() > before);
        assertEquals("reward_times", shownTypes().get(before));
    }

    @Test
    public void showFullVideoAdShowsTheVideoOnceItIsLoaded() throws Exception {
        // Same order as the reward video: a call, time for the load, then a second call that shows
        // it, recorded as interstitial_times.
        Ads.showFullVideoAd();
        settle();
        int before = shownTypes().size();
        Ads.showFullVideoAd();
        await(() -> shownTypes().size() > before);
        assertEquals("interstitial_times", shownTypes().get(before));
    }

    @Test
    public void showNativeAdPutsTheAdOverTheGame() throws Exception {
        // The native ad goes into the main screen's native container with exactly one child, and
        // the event is recorded.
        Ads.showNativeAd();
        await(() -> activity.findViewById(R.id.native_container) != null
                && ((ViewGroup) activity.findViewById(R.id.native_container)).getChildCount() == 1);
        assertTrue(shownTypes().contains("native_times"));
    }
}
