// A stand-in for the Google Mobile Ads load error, reported for every interstitial load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
