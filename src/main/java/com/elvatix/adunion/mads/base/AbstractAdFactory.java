/*
 * Builds ad API objects by reflection from a class name and keeps at most one cached object per ad
 * position ID. Each cached object is held through a weak reference, so the cache does not keep it
 * alive. Subclasses implement createApi and use newPositionInstance to get a cached or new
 * instance.
 */
package com.elvatix.adunion.mads.base;

import com.elvatix.adunion.core.model.AdPosition;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

/** @description 抽象工厂的子类可以用来创建各广告类的实例 */
public abstract class AbstractAdFactory<T> {

  /** 广告位ID和API的对应关系 */
  private ConcurrentHashMap<String, WeakReference<T>> adPosIdCache;

  public AbstractAdFactory() {
    adPosIdCache = new ConcurrentHashMap<>();
  }

  public abstract T createApi(AdPosition adPosition);

  /**
   * Loads the class by name and casts it to baseInterface, which fails with ClassCastException if
   * it does not implement it. It then calls the no-argument constructor even if that constructor
   * is private. Any lookup or construction exception goes to the caller.
   */
  protected T internalCreate(String apiClassName, Class<T> baseInterface) throws Exception {
    Class<? extends T> apiNativeClass =
        Class.forName(apiClassName).asSubclass(baseInterface);
    Constructor<? extends T> apiImplConstructor =
        apiNativeClass.getDeclaredConstructor();
    apiImplConstructor.setAccessible(true);

    return apiImplConstructor.newInstance();
  }

  protected T newPositionInstance(String adPositionId, String adPositionApiName,
      Class<T> baseInterface) throws Exception {
    T adApi;
    // cache one instance for each ad position
    WeakReference<T> apiCache = adPosIdCache.get(adPositionId);
    // An instance is reused only while its weak reference has not been cleared; a cleared entry
    // falls through to the else branch and is overwritten.
    if (apiCache != null && apiCache.get() != null) {
      adApi = apiCache.get();

    } else {
      // if has no cache in memory, then create new instance
      adApi = internalCreate(adPositionApiName, baseInterface);

      adPosIdCache.put(adPositionId, new WeakReference<>(adApi));
    }
    return adApi;
  }
}
