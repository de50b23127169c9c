// Stand-in for the IronSource mediation SDK (com.ironsource.sdk:mediationsdk): the listener of a
// banner's load.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface BannerListener {
    void onBannerAdLoaded();

    void onBannerAdLoadFailed(IronSourceError error);
}
