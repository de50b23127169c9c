/*
 * Implements AdCallback, so one object serves both the full-screen events and the reward;
 * AdController reports a missing rewarded ad through onAdFailed with a null code and event.
 */
package app.ads

/**
 * Told what an ad does: shown, closed, failed, placed in its container (onAdReady), and the reward
 * of a rewarded ad (before it is closed). Each method does nothing unless overridden.
 */
open class RewardCallback : AdCallback {
    override fun onAdClosed(adEvent: AdEvent?) {}

    override fun onAdDisplayed(adEvent: AdEvent?) {}

    override fun onAdFailed(errorMessage: String?, errorCode: Int?, adEvent: AdEvent?) {}

    open fun onAdReady(placementName: String) {}

    open fun onReward(type: String, amount: Int, placementName: String) {}
}
