package app.ui.handlers

import androidx.appcompat.app.AlertDialog
import app.ads.AdEvent
import app.ads.RewardCallback
import app.files.FirebaseAnalyticsLogger
import kotlin.jvm.internal.Ref
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity

class AdEventSubscriber(
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val activity: MainActivity
) : RewardCallback() {
    override fun onAdClosed(adEvent: AdEvent?) {
        // The dialog reference must be filled before the ad closes; a null element throws here.
        dialogRef.element!!.dismiss()
    }

    override fun onAdDisplayed(adEvent: AdEvent?) {
        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics
            .logEvent("adDisplayedFromNavigation", null)
    }

    override fun onReward(type: String, amount: Int, placementName: String) {
        // The toast is posted with runOnUiThread so it runs on the main thread whichever thread
        // reports the reward.
        activity.runOnUiThread(RewardedAdToastRunnable(activity))
    }
}
