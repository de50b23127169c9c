// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): why an ad failed.
package com.google.android.gms.ads;

public class AdError {
    public String getMessage() {
        return null;
    }
}
