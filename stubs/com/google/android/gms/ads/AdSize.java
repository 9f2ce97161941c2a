package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads size: a width and height in dp, FULL_WIDTH for the whole
 * screen width.
 */
public final class AdSize {
    public static final int FULL_WIDTH = -1;

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
