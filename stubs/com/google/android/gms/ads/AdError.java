// A stand-in for the Google Mobile Ads error: it carries a message.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    /**
     * Only a message here, while the SDK error also has a code and a domain.
     */
    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
