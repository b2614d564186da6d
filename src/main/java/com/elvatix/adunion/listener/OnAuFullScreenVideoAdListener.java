/*
 * Full-screen video callbacks; onVideoAdComplete also reports whether the playback was skipped.
 */
package com.elvatix.adunion.listener;

public interface OnAuFullScreenVideoAdListener {
    void onVideoAdLoaded();

    void onVideoAdFailed(String message);

    void onVideoAdShow();

    void onVideoAdClosed();

    void onAdVideoBarClick();

    void onVideoAdComplete(boolean skipped);
}
