/*
 * Entry point for splash loads: it checks that the SDK context exists and that the app is not in a
 * config environment, then looks up the position's metadata. On success it hands the load to a
 * SplashAdStrategy that is cached per position id, so later calls reuse it. Any failed check is
 * posted to the caller's listener on the main thread. onDestroy drops both the cached strategy and
 * the stored listener for a position.
 */
package com.elvatix.adunion.mads.splash;

import android.app.Activity;
import android.view.ViewGroup;

import lib.support.common.util.ConfigEnvChecker;
import lib.support.common.util.MainThreadUtils;
import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.SDKConfiguration;
import com.elvatix.adunion.core.data.AdPlatformManager;
import com.elvatix.adunion.core.model.AdPositionMeta;
import com.elvatix.adunion.listener.OnAuSplashAdListener;
import com.elvatix.adunion.mads.base.BaseController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SplashAdController extends BaseController {

  private static final String TAG = SplashAdController.class.getSimpleName();

  /**
   * Keyed by position id; an entry lives until onDestroy removes it, so repeated loads for one id
   * share one strategy object.
   */
  private Map<String, SplashAdStrategy> strategyMap = new ConcurrentHashMap<>();
  private Map<String, OnAuSplashAdListener> listenerMap = new HashMap<>();

  private SplashAdController() {
  }

  /**
   * Holder idiom: the instance is created when Holder is first loaded, which the JVM does once and
   * thread-safely.
   */
  public static SplashAdController getInstance() {
    return Holder.INSTANCE;
  }

  private static class Holder {
    private static final SplashAdController INSTANCE = new SplashAdController();
  }

  /**
   * Error path of loadSplashAd; with a null listener the failure is simply dropped.
   */
  private static void splashRunOnMainThread(final OnAuSplashAdListener listener, final String errorMessage) {

    MainThreadUtils.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        if (null != listener) {
          listener.onSplashLoadFailed(errorMessage);
        }
      }
    });
  }

  /**
   * load splash
   */
  public void loadSplashAd(final Activity activity, final ViewGroup adContainer,
                           final String adPosId, final OnAuSplashAdListener listener) {
    String precondition = "";
    // Stored before the checks, so the listener stays in the map even when the load fails early.
    listenerMap.put(adPosId, listener);
    // The checks run in order and the first failing one sets the message; only the branch with
    // metadata goes on to load.
    if (SDKConfiguration.getApplicationContext() == null) {
      precondition = "Mob4399 SDK need initialization first";
    } else if (ConfigEnvChecker.isConfigEnvironment(SDKConfiguration.getApplicationContext())) {
      precondition = "当前处于配置环境，无法播放广告";

    } else {
      AdPositionMeta adPositionMeta = AdPlatformManager.getAdPositionMeta("2", adPosId);
      AdLogger.log(new String[]{TAG, "positionId = " + adPosId + ", adPositionMeta = " + adPositionMeta});

      if (adPositionMeta != null) {
        SplashAdStrategy strategy = strategyMap.get(adPosId);
        if (strategy == null) {
          strategy = new SplashAdStrategy(adPositionMeta);
          strategyMap.put(adPosId, strategy);
        }
        if (strategy != null) {
          strategy.loadSplash(activity, adContainer, listenerMap.get(adPosId));
        }
        return;
      } else {
        precondition = "Can not load ad,please check the posId is correct";
      }
    }
    // Reached only with a message set, because the loading branch returns above.
    splashRunOnMainThread(listener, precondition);
  }

  @Override
  public void onDestroy(String adPostionId) {
    if (adPostionId == null) {
      return;
    }
    if (strategyMap != null) {
      strategyMap.remove(adPostionId);
    }
    if (listenerMap != null) {
      listenerMap.remove(adPostionId);
    }
  }
}
