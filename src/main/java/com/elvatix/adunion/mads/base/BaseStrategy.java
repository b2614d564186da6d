/*
 * Holds the sub ad positions from an AdPositionMeta, a cursor into them and a ready flag.
 * Subclasses implement loadAdImpl, and loadNextAdPosition moves the cursor round the list in a
 * cycle.
 */
package com.elvatix.adunion.mads.base;

import lib.support.common.util.AdLogger;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.model.AdPositionMeta;

import java.util.List;

public abstract class BaseStrategy {
  protected AdPositionMeta adPositionMeta;
  protected List<AdPosition> adPositionList;
  protected int index = 0;// 子广告位位置
  protected int retryNumber = 0;// 重试次数
  protected int total = 0;// 子广告位总条数
  protected boolean isReady = false;// 是否已经准备好

  /**
   * A null meta leaves the list null and total at 0, so hasAdPositionData is false and loadAd does
   * nothing.
   */
  public BaseStrategy(AdPositionMeta meta) {
    adPositionMeta = meta;
    if (meta != null) {
      adPositionList = adPositionMeta.adPositionList;
      total = adPositionList.size();
    }
  }

  protected boolean hasAdPositionData() {
    return adPositionList != null && !adPositionList.isEmpty();
  }

  protected void onDestroy() {

  }

  public boolean isReady() {
    return isReady;
  }

  protected void setReady() {
    isReady = true;
  }

  protected void resetAdStatus() {
    isReady = false;
  }

  /**
   * index must lie between 0 and total - 1; this method does no bounds check of its own.
   */
  protected void loadAd(final int index) {
    if (!hasAdPositionData()) {
      return;
    }
    AdPosition elm = adPositionList.get(index);
    AdLogger.log("strategy", "index className =" + elm + ", index =" + index);

    loadAdImpl(elm);
  }


  /**
   * 真正的执行加载功能
   *
   * @param adPositionElm 根据adPositionElm的事件加载广告
   */
  protected abstract void loadAdImpl(AdPosition adPositionElm);


  /** @description load the next ad position, wrapping around to the first one */
  protected void loadNextAdPosition() {
    // With total 3 and index 2, index becomes 3, resets to 0, and loads repeat as 0, 1, 2, 0. With
    // total 0 the index stays at 0 and loadAd returns because there is no data.
    index++;
    if (index >= total) {
      index =0;
    }

    loadAd(index);
  }
}
