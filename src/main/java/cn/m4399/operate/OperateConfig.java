/*
 * Holds a game's SDK settings behind getters; only the Builder writes them. The builder creates
 * one config up front and writes into it directly. build() therefore returns that same object, and
 * any builder call after build() still changes it.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.res.Configuration;

/**
 * A game's settings for the SDK, made with its Builder.
 */
public class OperateConfig {
    private boolean debugEnabled;
    private String gameKey;
    /**
     * Landscape unless setOrientation says otherwise.
     */
    private int orientation = Configuration.ORIENTATION_LANDSCAPE;
    private boolean compatNotch;
    private boolean forCloud;
    private PopWinPosition popWinPosition = PopWinPosition.LEFT;
    /**
     * 0, the default logo, unless set.
     */
    private int popLogoStyle;

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public String getGameKey() {
        return gameKey;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isPortrait() {
        // Only ORIENTATION_PORTRAIT counts; landscape or any other value, such as
        // ORIENTATION_UNDEFINED (0), reads as not portrait.
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean compatNotch() {
        return compatNotch;
    }

    /**
     * The game runs in a cloud-gaming host, whose screen may measure turned.
     */
    public boolean isForCloud() {
        return forCloud;
    }

    /**
     * Where the float ball first shows, before the player moves it.
     */
    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    /**
     * The float ball's logo: 0 the default, 1 to 3 the others.
     */
    public int getPopLogoStyle() {
        return popLogoStyle;
    }

    /**
     * The middle of a side of the screen, in the order the float ball reads them.
     */
    public enum PopWinPosition {
        LEFT, BOTTOM, RIGHT, TOP
    }

    public static class Builder {
        private final OperateConfig config;

        public Builder(Context context) {
            config = new OperateConfig();
        }

        public Builder setDebugEnabled(boolean debugEnabled) {
            config.debugEnabled = debugEnabled;
            return this;
        }

        public Builder setGameKey(String gameKey) {
            config.gameKey = gameKey;
            return this;
        }

        /** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE. */
        public Builder setOrientation(int orientation) {
            config.orientation = orientation;
            return this;
        }

        public Builder compatNotch(boolean compatNotch) {
            config.compatNotch = compatNotch;
            return this;
        }

        public OperateConfig build() {
            return config;
        }
    }
}
