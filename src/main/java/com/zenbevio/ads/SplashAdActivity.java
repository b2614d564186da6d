/*
 * Activity that loads a splash ad into its container and closes when the ad is dismissed or fails
 * to load. An exposure is counted in Ads only if the application has marked a splash as shown. A
 * load failure falls back to a full video ad when Ads has recorded a pause.
 */
package com.zenbevio.ads;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.elvatix.adunion.AdUnionSplash;
import com.elvatix.adunion.listener.OnAuSplashAdListener;
import com.smg.bpb.m4399.R;

public class SplashAdActivity extends FragmentActivity implements OnAuSplashAdListener {
    AdUnionSplash splashAd;
    private FrameLayout splashContainer;

    private void requestSplashAd() {
        splashAd = new AdUnionSplash();
        splashAd.loadSplashAd(this, splashContainer, "YOUR_SPLASH_AD_ID", this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splashContainer = (FrameLayout) findViewById(R.id.layout_splash_container);
        requestSplashAd();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home are consumed here, so these keys do not leave the splash.
        if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            //do nothing
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onSplashDismissed() {
        Log.d("GameAds M4399Splash", "Splash ad dismissed");
        finish();
    }

    @Override
    public void onSplashExposure() {
        MainApplication app = MainApplication.getInstance();
        // Relies on the application instance set in MainApplication.onCreate, which runs before
        // any activity.
        if (app.splashShown) {
            Ads.trackAdTimes(Ads.TYPE_SPLASH);
            // Stored in milliseconds, unlike the seconds clock used for the background timestamps.
            Ads.lastAdTime = System.currentTimeMillis();
        }

        Log.d("GameAds M4399Splash", "Splash ad loaded");
    }

    @Override
    public void onSplashClicked() {
        Log.d("GameAds M4399Splash", "Splash ad clicked");
    }

    @Override
    public void onSplashLoadFailed(String errorMsg) {
        Log.d("GameAds M4399Splash", "Splash ad load failed," + errorMsg);
        // A positive onPauseTime means Ads has recorded a pause, and only then is the video
        // fallback shown before this activity closes.
        if (Ads.onPauseTime > 0) {
            Ads.showFullVideoAd();
        }
        finish();
    }
}
