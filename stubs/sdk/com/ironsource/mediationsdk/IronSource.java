// Stand-in for the IronSource mediation SDK (com.ironsource.sdk:mediationsdk), which no registry here
// serves: starts the SDK (nothing to do) and makes and loads banner layouts.
package com.ironsource.mediationsdk;

import android.app.Activity;

public final class IronSource {
    private IronSource() {
    }

    public static void init(Activity activity, String appKey) {
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(IronSourceBannerLayout banner, String placementName) {
        banner.load();
    }
}
