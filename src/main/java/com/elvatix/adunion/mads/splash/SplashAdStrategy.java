/*
 * Drives the waterfall for one position: loadSplash stores the activity and container weakly,
 * wraps the caller's listener and starts at the inherited index. Each attempt gets a channel
 * implementation from SplashAdFactory and loads through it with a listener that counts failures in
 * retryNumber and moves to the next position until total is reached. At that point it reports the
 * last error and resets the counter. An exposure also resets it.
 */
package com.elvatix.adunion.mads.splash;

import android.app.Activity;
import android.view.ViewGroup;

import lib.support.common.util.AdLoadLogger;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.core.stat.StatUtils;
import com.elvatix.adunion.exception.AdUnionErrorCode;
import com.elvatix.adunion.listener.OnAuSplashAdListener;
import com.elvatix.adunion.mads.base.BaseStrategy;
import com.elvatix.adunion.mads.splash.api.AuSplashAdApi;

import java.lang.ref.WeakReference;

public class SplashAdStrategy extends BaseStrategy {

  private static final String TAG = SplashAdStrategy.class.getSimpleName();

  /**
   * Weak, so a strategy kept in the controller's map does not keep the Activity or its views
   * reachable.
   */
  private WeakReference<Activity> activityWeakRef;
  private WeakReference<ViewGroup> containerWeakRef;
  private SplashAdListenerWrapper listenerWrapper;

  public SplashAdStrategy(AdPositionMeta adPositionMeta) {
    super(adPositionMeta);
  }

  @Override
  protected void loadAdImpl(final AdPosition adPosition) {

    AuSplashAdApi channelAd = SplashAdFactory.getInstance().createApi(adPosition);
    if (channelAd == null) {
      // Counts as a failed position, like a failed load, so later positions are tried.
      retryNumber++;
      // With total 3, the first two missing implementations move on, and the third reports the
      // no-platform error and resets retryNumber to 0.
      if (retryNumber >= total) {
        listenerWrapper.onSplashLoadFailed(AdUnionErrorCode.getNoPlatformFound(adPosition.platformName));
        retryNumber = 0;
      } else {
        loadNextAdPosition();
      }
      return;
    }
    StatUtils.statAdRequestEvent(adPosition, "2");

    Activity activity = null;
    ViewGroup container = null;

    if (activityWeakRef != null) {
      activity = activityWeakRef.get();
    }
    if (containerWeakRef != null) {
      container = containerWeakRef.get();
    }

    // Either reference may have been cleared; this failure goes straight to the caller without
    // trying other positions, after the request stat above was already sent.
    if (activity == null || container == null) {
      listenerWrapper.onSplashLoadFailed("The parameter cannot be null");
      return;
    }

    channelAd.loadSplash(activity, container, adPosition, new OnAuSplashAdListener() {
      @Override
      public void onSplashClicked() {
        listenerWrapper.onSplashClicked();
      }

      @Override
      public void onSplashDismissed() {
        listenerWrapper.onSplashDismissed();
      }

      @Override
      public void onSplashExposure() {
        listenerWrapper.onSplashExposure();
        retryNumber = 0;
        AdLoadLogger.logLoadSuccess(TAG, adPosition);
      }

      @Override
      public void onSplashLoadFailed(String errorMessage) {
        // Counting before the check means that with total 2 the first failure loads the next
        // position and the second reports errorMessage.
        retryNumber++;
        AdLoadLogger.logLoadFailed(TAG, retryNumber, index, adPosition, errorMessage);
        if (retryNumber >= total) {
          listenerWrapper.onSplashLoadFailed(errorMessage);
          retryNumber = 0;
          return;
        }
        loadNextAdPosition();
      }
    });
  }

  public void loadSplash(final Activity activity, final ViewGroup splashContainer,
                         final OnAuSplashAdListener listener) {
    this.activityWeakRef = new WeakReference<>(activity);
    this.containerWeakRef = new WeakReference<>(splashContainer);

    // A new wrapper is made on each call, and callbacks read the field, so events from any load
    // reach the listener of the latest loadSplash.
    listenerWrapper = new SplashAdListenerWrapper();
    listenerWrapper.setListener(listener);

    if (adPositionMeta == null) {
      listenerWrapper.onSplashLoadFailed("Can not load ad,please check the posId is correct");
      return;
    }

    if (hasAdPositionData()) {
      loadAd(index);
    } else {
      listenerWrapper.onSplashLoadFailed("Not found the target ad platform");
    }
  }
}
