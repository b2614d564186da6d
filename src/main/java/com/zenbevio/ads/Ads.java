/*
 * Runs the game's ads (banner, full-screen video, reward video, native overlay and a splash
 * activity) through the AdUnion SDK, using static state tied to one MainActivity. init must run
 * first: it stores the activity that the show, hide and tracking methods read, builds the banner
 * and both video ads, and starts a timer that retries SDK initialisation until the init listener
 * reports success. showInterstitial rotates through the formats under a 25-second cooldown and a
 * 120-second gap between videos. When an ad is not ready it falls back from reward video to
 * full-screen video to native. Banner, video and native displays are reported to Umeng through
 * trackAdTimes.
 */
package com.zenbevio.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elvatix.adunion.AdUnionBanner;
import com.elvatix.adunion.AdUnionFullScreenVideo;
import com.elvatix.adunion.AdUnionNative;
import com.elvatix.adunion.AdUnionRewardVideo;
import com.elvatix.adunion.AdUnionSDK;
import com.elvatix.adunion.listener.AuNativeAdListener;
import com.elvatix.adunion.listener.OnAuBannerAdListener;
import com.elvatix.adunion.listener.OnAuFullScreenVideoAdListener;
import com.elvatix.adunion.listener.OnAuInitListener;
import com.elvatix.adunion.listener.OnAuRewardVideoAdListener;
import com.elvatix.adunion.model.NativeAdSize;
import com.smg.bpb.m4399.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Ads {

    /**
     * Type codes for trackAdTimes(int); each one picks which of the five event fields is set to 1.
     */
    public static final int TYPE_SPLASH = 1;
    public static final int TYPE_BANNER = 2;
    public static final int TYPE_INTERSTITIAL = 3;
    public static final int TYPE_REWARD = 4;
    public static final int TYPE_NATIVE = 5;
    @SuppressLint("StaticFieldLeak")
    private static AdUnionBanner bannerAd;
    @SuppressLint("StaticFieldLeak")
    private static FrameLayout bannerContainer;
    /**
     * Starts at class-load time, so a showInterstitial call within 25 seconds of loading returns
     * without showing anything. Closing a video ad resets it.
     */
    public static long lastAdTime = System.currentTimeMillis();
    @SuppressLint("StaticFieldLeak")
    private static MainActivity activity;
    /**
     * Per-format totals sent together by trackAdTimes(); increaseSplashAdTimes raises splashTimes
     * and persists it.
     */
    private static int splashTimes;
    private static int bannerTimes;
    private static int interstitialTimes;
    private static int rewardTimes;
    private static int nativeTimes;
    private static Timer timer;
    /**
     * In seconds, matching AppUtils.currentTimeSeconds(), which showSplash subtracts it from.
     */
    private static long lastSplashTime;
    /**
     * Seconds at which the last full-screen or reward video started. Until 120 seconds have
     * passed, showInterstitial shows a native ad instead of a video.
     */
    private static long lastVideoShowTime;
    @SuppressLint("StaticFieldLeak")
    private static AdUnionFullScreenVideo fullScreenVideoAd;
    @SuppressLint("StaticFieldLeak")
    private static AdUnionRewardVideo rewardVideoAd;
    @SuppressLint("StaticFieldLeak")
    private static View nativeAdRoot;
    @SuppressLint("StaticFieldLeak")
    private static FrameLayout nativeContainer;
    @SuppressLint("StaticFieldLeak")
    private static AdUnionNative nativeAd;

    /**
     * Converts pixels to dp and adds 0.5 so that later truncation rounds. For example, 1080 px at
     * density 3 gives 360.5.
     */
    private static float getScreenWidthDp(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // A zero or negative density would give an infinite or negative width, so it is replaced
        // by 1.
        density = density <= 0 ? 1 : density;
        return context.getResources().getDisplayMetrics().widthPixels / density + 0.5f;
    }

    /**
     * Millisecond time of the last pause, or of the last video ad closing.
     */
    public static long onPauseTime;
    /**
     * The decor view is the window's root, so a native overlay added here sits above the game
     * content.
     */
    private static ViewGroup getDecorView2(Activity activity) {
        return ((ViewGroup) activity.getWindow().getDecorView());
    }


    //判断是否有网络
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service there is nothing to ask, so the device counts as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A connection that is still being set up already counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Only asks for a banner; it appears when onBannerLoaded attaches it.
     */
    public static void displayBanner() {
        Log.d("GameAds", "displayBanner");
        loadBannerAd();
    }

    public static void hideBanner() {
        Log.d("GameAds", "hideBanner");
        // Posted to the UI thread so this can be called from another thread. INVISIBLE keeps the
        // container's space, and the next onBannerLoaded makes it visible again.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bannerContainer != null) {
                    bannerContainer.setVisibility(View.INVISIBLE);
                }
            }


        });
    }

    public static void increaseSplashAdTimes() {
        // The new total is handed to PrefsHelper under the key splashTimes, the same total that
        // trackAdTimes() reports.
        splashTimes++;
        PrefsHelper.putInt(MainApplication.getInstance(), "splashTimes", splashTimes);
    }

    public static void init(MainActivity mainActivity) {
        // Must be stored first, because every helper called below reads it.
        activity = mainActivity;
        // ensureNetwork may finish the activity, but the ad setup below still runs.
        ensureNetwork();
        initBannerAd();
        initFullScreenAd();
        initRewardAd();
        // The first check runs after 5 s, then every 2 s, on the Timer's own thread rather than
        // the UI thread.
        timer = new Timer();
        timer.scheduleAtFixedRate(new SdkInitCheckTask(), 5000, 2000);
    }

    private static boolean sdkInitialized = false;
    public static void initM4399Sdk(Context context) {
        // The result comes back through initListener, whose success flag stops SdkInitCheckTask
        // from calling this again.
        AdUnionSDK.init(context, "YOUR_APP_ID",false, initListener);
    }
    private static OnAuInitListener initListener = new OnAuInitListener() {
        @Override
        public void onSucceed() {
            Log.i("GameAds", "SDK initialize succeed");
            sdkInitialized = true;
        }

        @Override
        public void onFailed(String message) {
            // Failure leaves sdkInitialized false, so the next timer tick calls initM4399Sdk
            // again.
            Log.i("GameAds", "SDK initialize onFailed,error msg = " + message);
        }
    };

    /**
     * Returns true without checking rewardVideoAd; showRewardVideo does its own readiness check
     * and falls back.
     */
    public static boolean isRewardReady() {
        return true;
    }

    private static void initBannerAd() {
        // The container is built once per activity (onDestroy clears it) and laid over the
        // content, full width and pinned to the top.
        if (bannerContainer == null) {
            bannerContainer = new FrameLayout(activity.getApplicationContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            activity.addContentView(bannerContainer, params);
        }

        // Each call replaces bannerAd with a new instance bound to the current activity.
        bannerAd = new AdUnionBanner(activity, "YOUR_BANNER_POS_ID", new OnAuBannerAdListener() {
            @Override
            public void onBannerLoaded(View view) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                // Visibility is restored here because hideBanner may have hidden the container.
                bannerContainer.setVisibility(View.VISIBLE);
                // Cleared first so the container never holds more than one banner.
                bannerContainer.removeAllViews();
                bannerContainer.addView(view, params);
                // A banner is counted when it is attached, not when it is clicked.
                trackAdTimes(TYPE_BANNER);
                Log.d("GameAds", "banner showed");
            }

            @Override
            public void onBannerFailed(String message) {
                Log.e("GameAds", "banner load failed," + message);
            }

            @Override
            public void onBannerClicked() {
                Log.i("GameAds", "banner click");
            }

            @Override
            public void onBannerClosed() {
                // A closed banner empties the container but leaves it in place for the next load.
                if (bannerContainer != null) {
                    bannerContainer.removeAllViews();

                }
                Log.i("GameAds", "banner closed");
            }
        });
    }

    private static void ensureNetwork() {
        if (!isNetworkConnected(activity)) {
            // The toast is posted to the UI thread because callers such as showInterstitial may
            // run elsewhere.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "请打开网络连接！！", Toast.LENGTH_LONG).show();
                }
            });
            // Sends the user to wireless settings and finishes the activity. Callers still
            // continue with their own work after this returns.
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    private static void initFullScreenAd() {
        fullScreenVideoAd = new AdUnionFullScreenVideo(activity, "YOUR_FULL_VIDEO_POS_ID", 1, new OnAuFullScreenVideoAdListener() {
            @Override
            public void onVideoAdLoaded() {
                Log.d("GameAds", "FullVideoAd loaded");
            }

            @Override
            public void onVideoAdFailed(String message) {
                Log.d("GameAds", "FullVideoAd failed" + message);
            }

            @Override
            public void onVideoAdShow() {
                // Read by showInterstitial's 120-second check.
                lastVideoShowTime = AppUtils.currentTimeSeconds();
                trackAdTimes(TYPE_INTERSTITIAL);
                Log.d("GameAds", "FullVideoAd showed");
            }

            @Override
            public void onVideoAdClosed() {
                Log.d("GameAds", "FullVideoAd closed");
                // The close time, not the show time, starts the next 25-second interstitial
                // cooldown.
                onPauseTime = System.currentTimeMillis();
                lastAdTime = System.currentTimeMillis();
            }

            @Override
            public void onAdVideoBarClick() {
                Log.d("GameAds", "FullVideoAd clicked");
            }

            @Override
            public void onVideoAdComplete(boolean isPlayComplete) {
                Log.d("GameAds", "FullVideoAd complete. skipped: " + isPlayComplete);
            }
        });
    }

    /**
     * If bannerAd is null, this call only builds it; the load happens on the next displayBanner.
     */
    private static void loadBannerAd() {
        if (bannerAd != null) {
            bannerAd.loadAd();
        } else {
            initBannerAd();
        }
    }

    private static void inflateNativeAdLayout() {
        // Removes the previous overlay so at most one native layout is attached to the decor view.
        if (nativeAdRoot != null) {
            Ads.getDecorView2(activity).removeView(nativeAdRoot);
            nativeAdRoot = null;
        }

        // Passing the decor view as root attaches the inflated layout, so findViewById on the
        // activity can reach the ids inside it.
        LayoutInflater.from(activity).inflate(R.layout.native_insert_ad_layout, Ads.getDecorView2(activity));
        nativeAdRoot = activity.findViewById(R.id.native_insert_ad_root);
        nativeContainer = activity.findViewById(R.id.native_container);
    }

    private static void initRewardAd() {
        rewardVideoAd = new AdUnionRewardVideo(activity, "YOUR_REWARD_VIDEO_POS_ID", new OnAuRewardVideoAdListener() {
            @Override
            public void onVideoAdLoaded() {
                Log.d("GameAds", "RewardVideoAd loaded");
            }

            @Override
            public void onVideoAdFailed(String message) {
                Log.d("GameAds", "RewardVideoAd failed" + message);
            }

            @Override
            public void onVideoAdShow() {
                lastVideoShowTime = AppUtils.currentTimeSeconds();
                trackAdTimes(TYPE_REWARD);
                Log.d("GameAds", "RewardVideoAd showed");
            }

            @Override
            public void onVideoAdClicked() {
                Log.e("GameAds", "RewardVideoAd clicked");
            }

            @Override
            public void onVideoAdComplete() {
                Log.d("GameAds", "RewardVideoAd complete");
            }

            @Override
            public void onVideoAdClosed() {
                Log.d("GameAds", "RewardVideoAd closed");
                onPauseTime = System.currentTimeMillis();
                lastAdTime = System.currentTimeMillis();
            }
        });
    }

    private static void startSplashActivity() {
        // Started from the stored game activity; showSplash applies the 10-second gate before
        // calling this.
        Intent intent = new Intent(activity, SplashAdActivity.class);
        activity.startActivity(intent);
    }

    /**
     * A later initBannerAd then builds a new container instead of reusing one attached to the
     * destroyed activity.
     */
    public static void onDestroy() {
        bannerContainer = null;
    }

    public static void onPause() {
        paused = true;
        // Also recorded when a video ad closes.
        onPauseTime = System.currentTimeMillis();
    }

    public static void onResume() {
        paused = false;
    }

    public static void setLastSplashTime(long currentTimeSeconds) {
        lastSplashTime = currentTimeSeconds;
    }

    /**
     * A full-screen video that is missing or not loaded is replaced by a native ad, so the caller
     * still gets an ad attempt.
     */
    public static void showFullVideoAd() {
        if (fullScreenVideoAd != null && fullScreenVideoAd.isReady()) {
            fullScreenVideoAd.show();
        } else {
            showNativeAd();
        }
    }

    /**
     * Cycles from 1 to 5 in showInterstitial and resets to 0 after reaching 5.
     */
    private static int interstitialInvokeCount = 0;
    private static boolean paused = false;

    /**
     * Calls within 25 seconds of the last ad are dropped. Other calls pick the next format in a
     * five-step rotation.
     */
    public static void showInterstitial(String where) {
        Log.d("GameAds", "showInterstitial, " + where);
        ensureNetwork();
        // Example: with lastAdTime at t, a call at t+20 s returns here, while a call at t+26 s
        // continues.
        if (System.currentTimeMillis() - lastAdTime <= 25 * 1000) {
            return;
        }
        // Stamped before showing, so a failed or fallback show still starts the cooldown.
        lastAdTime = System.currentTimeMillis();
        interstitialInvokeCount++;
        Log.d("GameAds", "showInterstitial adInvokedTimes " + interstitialInvokeCount);
        // Six spaced calls give: full video, reward video, native, full video, reward video, then
        // (after the reset) full video again. A video is replaced by native if one started in the
        // last 120 s.
        switch (interstitialInvokeCount) {
            case 1:
            case 4:
                if (AppUtils.currentTimeSeconds() - lastVideoShowTime > 120) {
                    showFullVideoAd();
                } else {
                    showNativeAd();
                }
                break;
            case 2:
            case 5:
                if (AppUtils.currentTimeSeconds() - lastVideoShowTime > 120) {
                    showRewardVideo();
                } else {
                    showNativeAd();
                }
                break;
            case 3:
                showNativeAd();
                break;
            default:
        }
        // After the fifth call the counter returns to 0, so the next call is case 1.
        if (interstitialInvokeCount >= 5) {
            interstitialInvokeCount = 0;
        }
    }

    public static void showNativeAd() {
        // Builds a new AdUnionNative on every call, on the UI thread, because the overlay views
        // are touched in its callbacks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                if (windowManager != null) {
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                }
                // Asks for 99% of the screen width in dp with a height of 0; for 360.5 dp this
                // gives (int) 356.895 = 356.
                nativeAd = new AdUnionNative(activity, "YOUR_NATIVE_POS_ID", new NativeAdSize((int) (Ads.getScreenWidthDp(activity) * .99), 0),
                        new AuNativeAdListener() {
                            @Override
                            public void onNativeAdLoaded(View bannerView) {
                                // A null view is ignored and no overlay is added, but the success
                                // log below still runs.
                                if (null != bannerView) {
                                    inflateNativeAdLayout();
                                    // The layout is freshly inflated, so this clears only whatever
                                    // the new container already holds.
                                    if (nativeContainer.getChildCount() > 0) {
                                        nativeContainer.removeAllViews();
                                    }
                                    nativeContainer.addView(bannerView);
                                }

                                Log.d("GameAds", "原生广告加载成功");
                            }

                            @Override
                            public void onNativeAdError(String s) {
                                Log.d("GameAds", "原生广告加载失败," + s);
                            }

                            @Override
                            public void onNativeAdClicked() {
                                Log.d("GameAds", "原生广告被点击");
                                // The overlay is removed 1 s after a click on the main looper. The
                                // null checks make sure a close that already removed it is not
                                // repeated.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (nativeAd != null && nativeAdRoot != null) {
                                            nativeAd.onAdDestroy();
                                            Ads.getDecorView2(activity).removeView(nativeAdRoot);
                                            nativeAdRoot = null;
                                        }
                                    }
                                }, 1000);
                            }

                            @Override
                            public void onNativeAdClosed() {
                                Log.d("GameAds", "原生广告被关闭了");
                                // Destroys the ad and detaches the overlay only once; nativeAdRoot
                                // is nulled so a delayed click handler skips it.
                                if (nativeAd != null && nativeAdRoot != null) {
                                    nativeAd.onAdDestroy();
                                    Ads.getDecorView2(activity).removeView(nativeAdRoot);
                                    nativeAdRoot = null;
                                }
                            }

                            @Override
                            public void onNativeAdExposure() {
                                Log.d("GameAds", "原生广告展示成功");
                                // Counted on exposure, not on load, so a loaded view that is never
                                // shown is not reported.
                                trackAdTimes(TYPE_NATIVE);
                            }
                        });
            }
        });
    }

    /**
     * Falls back from reward video to full-screen video, then to native through showFullVideoAd.
     */
    public static void showRewardVideo() {
        Log.d("GameAds", "showRewardVideo");
        ensureNetwork();
        if (rewardVideoAd != null && rewardVideoAd.isReady()) {
            rewardVideoAd.show();
        } else {
            showFullVideoAd();
        }
    }

    public static void showSplash() {
        // lastSplashTime is compared against the seconds clock; a splash is shown only when more
        // than 10 seconds have passed.
        if (AppUtils.currentTimeSeconds() - lastSplashTime > 10) {
            startSplashActivity();
        } else {
            Log.d("GameAds", "in splash cd");
        }
    }

    /**
     * Sends the running totals in one Umeng event, keyed by the app's uuid.
     */
    public static void trackAdTimes() {
        @SuppressLint("UseSparseArrays")
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("user_id", MainApplication.uuid);
        map.put("splash_times", splashTimes);
        map.put("banner_times", bannerTimes);
        map.put("interstitial_times", interstitialTimes);
        map.put("reward_times", rewardTimes);
        map.put("native_times", nativeTimes);
//      Umeng
        MobclickAgent.onEventObject(activity.getApplicationContext(), "bpbsn-ads", map);

        Log.d("GameAds", "umeng trackAdTimes");
    }

    public static void trackAdTimes(int type) {
        // All five fields start at 0, so an unknown type sends an event with every count at 0.
        int splash_times = 0, banner_times = 0, interstitial_times = 0, reward_times = 0, native_times = 0;
        switch (type) {
            case TYPE_SPLASH:
                splash_times = 1;
                break;
            case TYPE_BANNER:
                banner_times = 1;
                break;
            case TYPE_INTERSTITIAL:
                interstitial_times = 1;
                break;
            case TYPE_REWARD:
                reward_times = 1;
                break;
            case TYPE_NATIVE:
                native_times = 1;
                break;
        }

        // Example: TYPE_NATIVE (5) sends native_times 1 with the other four at 0, under the same
        // event name as trackAdTimes().
        @SuppressLint("UseSparseArrays")
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("user_id", MainApplication.uuid);
        map.put("splash_times", splash_times);
        map.put("banner_times", banner_times);
        map.put("interstitial_times", interstitial_times);
        map.put("reward_times", reward_times);
        map.put("native_times", native_times);
//      Umeng
        MobclickAgent.onEventObject(activity.getApplicationContext(), "bpbsn-ads", map);

        Log.d("GameAds", "umeng trackAdTimes type " + type);
    }

    /**
     * Timer job: while sdkInitialized is false, each tick calls initM4399Sdk with the application
     * context.
     */
    private static class SdkInitCheckTask extends TimerTask {

        @Override
        public void run() {
            // The flag is written by initListener and read here on the Timer thread.
            if (sdkInitialized) {
                if (paused) {
                    return;
                }
            } else {
                initM4399Sdk(activity.getApplication());
            }
        }
    }
}
