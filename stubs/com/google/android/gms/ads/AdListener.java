package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener: hooks an ad view calls about its request.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
