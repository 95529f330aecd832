// A stand-in for the Google Mobile Ads full-screen callback; no ad is shown, so it is never called.
package com.google.android.gms.ads;

/**
 * The SDK callback also has onAdClicked and onAdImpression, which this stub lacks.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
