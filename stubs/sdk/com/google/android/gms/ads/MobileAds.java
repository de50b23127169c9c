// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): the SDK's start, which
// has nothing to do here.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
