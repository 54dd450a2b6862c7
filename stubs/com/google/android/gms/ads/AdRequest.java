/*
 * Stand-in for the ad service's request, not the real library: the app only builds one and hands
 * it to AdView.loadAd.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
