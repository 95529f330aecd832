// A stand-in for the Google Mobile Ads banner base view: an empty view that never gets an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout {
    public BaseAdView(Context context) {
        super(context);
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // No ad is ever delivered: the listener's onAdLoaded is never called and the view stays empty.
    public void loadAd(AdRequest adRequest) {
    }

    /**
     * The listener is dropped here, while the SDK view keeps it and calls it on ad events.
     */
    public void setAdListener(AdListener adListener) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
