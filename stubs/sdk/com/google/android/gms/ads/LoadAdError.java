// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): why an ad failed to
// load. Stand-in ads always load, so only a test builds one.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
