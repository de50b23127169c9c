// Stand-in for Unity Ads (com.unity3d.ads:unity-ads), which no registry here serves: the SDK's start,
// which has nothing to do here.
package com.unity3d.ads;

import android.content.Context;

public final class UnityAds {
    private UnityAds() {
    }

    public static void initialize(Context context, String gameId, boolean testMode) {
    }
}
