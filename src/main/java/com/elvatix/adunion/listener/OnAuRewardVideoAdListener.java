/*
 * Reward video callbacks: the load result, then show, click, completion and close; unlike
 * full-screen, completion carries no skip flag.
 */
package com.elvatix.adunion.listener;

public interface OnAuRewardVideoAdListener {
    void onVideoAdLoaded();

    void onVideoAdFailed(String message);

    void onVideoAdShow();

    void onVideoAdClicked();

    void onVideoAdComplete();

    void onVideoAdClosed();
}
