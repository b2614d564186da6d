/*
 * Template for channel splash ads: loadSplash records the listener, position, activity and
 * container, and refuses the load while the position is in its cooling time. Otherwise it calls
 * the subclass's loadAd, which reads those fields and reports through listenerWrapper. The
 * lifecycle hooks do nothing here.
 */
package com.elvatix.adunion.mads.splash.channel;

import android.app.Activity;
import android.view.ViewGroup;

import com.elvatix.adunion.core.base.BaseAd;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.listener.OnAuSplashAdListener;
import com.elvatix.adunion.mads.splash.SplashAdListenerWrapper;
import com.elvatix.adunion.mads.splash.api.AuSplashAdApi;

public abstract class BaseSplash extends BaseAd implements AuSplashAdApi {

  protected Activity activity;
  protected ViewGroup container;
  protected SplashAdListenerWrapper listenerWrapper = new SplashAdListenerWrapper(true);
  protected AdPosition adPosition;

  // 模板加载方法
  protected abstract void loadAd();

  @Override
  public void loadSplash(final Activity activity, final ViewGroup splashContainer, final AdPosition adPosition,
                         final OnAuSplashAdListener listener) {
    // The fields are set before loadAd because subclasses read them there.
    listenerWrapper.setListener(listener);
    listenerWrapper.setAdPosition(adPosition);
    this.adPosition = adPosition;
    this.activity = activity;
    this.container = splashContainer;
    if (isInCoolingTime(adPosition.coolingTime)) {
      // Goes to the given listener directly, not through the wrapper, so nothing is logged or
      // counted here.
      listener.onSplashLoadFailed(AdUnionErrorCode.getAdLoadTooFrequent(adPosition.coolingTime));
      return;
    }
    loadAd();
  }

  @Override
  public void onResume() {

  }

  @Override
  public void onPause() {

  }

  @Override
  public void onDestroy() {

  }

  @Override
  public void onStop() {

  }

  @Override
  public void onRestart() {

  }
}
