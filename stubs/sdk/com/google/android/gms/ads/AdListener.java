// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): the listener of a
// banner ad's load.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
