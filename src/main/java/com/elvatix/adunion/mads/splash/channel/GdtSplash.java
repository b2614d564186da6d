/*
 * Loads and shows a splash ad through the com.qq.e SplashAD class, first checking that the class
 * is present so a missing SDK becomes a load-failure callback. The SDK callbacks are mapped onto
 * the wrapper: present becomes exposure, no-ad becomes failure, and click and dismiss pass
 * straight through.
 */
package com.elvatix.adunion.mads.splash.channel;

import lib.support.common.util.AdLogger;
import lib.support.common.util.ClassAvailability;

import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public class GdtSplash extends BaseSplash {

  private static final String TAG = GdtSplash.class.getSimpleName();
  private static final String CLASS_NAME = "com.qq.e.ads.splash.SplashAD";

  @Override
  protected void loadAd() {
    if (ClassAvailability.isClassMissing(CLASS_NAME)) {
      listenerWrapper.onSplashLoadFailed(AdUnionErrorCode.getAdLoadFailedMessage("Splash",
          AdUnionErrorCode.getPlatformClassMissing(CLASS_NAME)));
      return;
    }

    AdLogger.log(new String[]{TAG, "load unityId = " + adPosition.positionId});

    SplashAD splashAD = new SplashAD(activity, adPosition.positionId, new SplashADListener() {

      @Override
      public void onADClicked() {
        listenerWrapper.onSplashClicked();
      }

      @Override
      public void onADDismissed() {
        listenerWrapper.onSplashDismissed();
      }

      // Ignored, as are load and tick, so exposure is reported only from onADPresent.
      @Override
      public void onADExposure() {

      }

      @Override
      public void onADLoaded(long l) {

      }

      @Override
      public void onADPresent() {
        listenerWrapper.onSplashExposure();
      }

      @Override
      public void onADTick(long l) {

      }

      @Override
      public void onNoAD(AdError adError) {
        // The message carries the SDK's error code and text; the strategy's listener passes it to
        // the caller once no position remains.
        String loadFailMessage = AdUnionErrorCode.getAdLoadFailedMessage("Splash",
            adError.getErrorCode(), adError.getErrorMsg());
        AdLogger.log(new String[]{TAG, loadFailMessage});
        listenerWrapper.onSplashLoadFailed(loadFailMessage);
      }
    });
    splashAD.fetchAndShowIn(container);
  }

}
