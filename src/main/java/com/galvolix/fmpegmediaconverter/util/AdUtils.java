/*
 * Starts loading an ad into a given view with a default request. The caller's listener is attached
 * before the request so it hears the outcome. A null view does nothing.
 */
package com.galvolix.fmpegmediaconverter.util;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

public final class AdUtils {

    /**
     * Requests an ad into the view; the listener, when given, hears whether one came.
     */
    public static void loadAd(NativeExpressAdView adView, AdListener listener) {
        if (adView != null) {
            adView.setAdListener(listener);
            adView.loadAd(new AdRequest.Builder().build());
        }
    }
}
