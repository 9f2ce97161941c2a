package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads size, which no ad is ever shown at.
 */
public final class AdSize {
    public static final int FULL_WIDTH = -1;

    /**
     * Ignores both sizes, which the library keeps.
     */
    public AdSize(int width, int height) {
    }
}
