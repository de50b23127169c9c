/*
 * Reward callback that logs showedInterstitialOnStart to Firebase Analytics whenever an ad is
 * displayed.
 */
package app.ui.handlers

import app.ads.AdEvent
import app.ads.RewardCallback
import app.files.FirebaseAnalyticsLogger

class ShowedInterstitialAnalytics: RewardCallback() {
    override fun onAdDisplayed(adEvent: AdEvent?) {
        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics
            .logEvent("showedInterstitialOnStart", null)
    }
}
