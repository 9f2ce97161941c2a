package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Mobile Ads native express view: ads are not part of this build, so the
 * view stays empty and hides when an ad is asked for.
 */
public class NativeExpressAdView extends FrameLayout {

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Drops the listener, so none of its callbacks ever fire.
     */
    public void setAdListener(AdListener adListener) {
    }

    /**
     * No ad is ever served: the view hides.
     */
    public void loadAd(AdRequest request) {
        setVisibility(View.GONE);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
