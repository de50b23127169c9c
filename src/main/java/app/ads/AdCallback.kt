/*
 * Implemented by RewardCallback; the AdEvent may be null on failures.
 */
package app.ads

/** Told what a full-screen ad does: shown, closed, or failed to show. */
interface AdCallback {
    fun onAdClosed(adEvent: AdEvent?)

    fun onAdDisplayed(adEvent: AdEvent?)

    fun onAdFailed(errorMessage: String?, errorCode: Int?, adEvent: AdEvent?)
}
