// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): why an ad failed to
// load. Stand-in ads always load, so nothing builds one.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
