package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener, which ads are not rebuilt to call: only its type is
 * used here.
 */
public abstract class AdListener {
}
