/*
 * Immutable width and height handed to a native preload; the values are not checked, so the
 * special -1 and -2 reach the platform unchanged.
 */
package com.elvatix.adunion.model;

/**
 * Size of a native ad in dp: a width of -1 leaves the width to the platform, a height of -2 is
 * the automatic height.
 */
public class NativeAdSize {
    private final int width;
    private final int height;

    public NativeAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
