/*
 * Reacts to rewarded ad events for the quota dialog. The dialog is read from dialogRef when an
 * event arrives, not at construction. The ref can therefore be filled after this callback is made,
 * and a still-empty ref is skipped on close.
 */
package app.ui.dialog

import androidx.appcompat.app.AlertDialog
import app.AppConfig
import app.ads.AdEvent
import app.ads.RewardCallback
import kotlin.jvm.internal.Ref

/**
 * The rewarded ad of the watch-ad-for-quota dialog: the reward adds quotaReward to the download
 * quota and tells the user to tap download again; closing the ad closes the dialog.
 */
class RewardedAdCallback(
    private val dialogRef: Ref.ObjectRef<AlertDialog>,
    private val controller: DownloadDialogController
) : RewardCallback() {
    override fun onAdClosed(adEvent: AdEvent?) {
        dialogRef.element?.dismiss()
    }

    override fun onReward(type: String, amount: Int, placementName: String) {
        // The reward's type, amount and placement are ignored: the quota always grows by
        // quotaReward. The follow-up then runs through runOnUiThread.
        AppConfig.quotaRemaining += AppConfig.quotaReward
        controller.activity.runOnUiThread(EarnQuotaRunnable(controller))
    }
}
