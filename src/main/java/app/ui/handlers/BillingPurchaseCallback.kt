/*
 * Turns a Play Billing purchase result into a message dialog for MainActivity. It starts from the
 * error title and text, replaces them according to the response code, then posts ShowAlertRunnable
 * on the UI thread with the title, text and success flag wrapped in Ref holders, unless the user
 * cancelled.
 */
package app.ui.handlers

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlin.jvm.internal.Ref
import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity

class BillingPurchaseCallback(private val activity: MainActivity) : (BillingResult, MutableList<Purchase>?) -> Unit {
    override fun invoke(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        var successful = false
        var showMessage = true
        var messageTitle = activity.getString(R.string.buy_premium_error_title)
        var messageText = activity.getString(R.string.buy_premium_error_message)
        // Success needs both OK and a non-null list; OK with null purchases falls through to the
        // generic error, as does any code not named here.
        if (billingResult.responseCode == BillingResponseCode.OK
            && purchases != null
        ) {
            successful = true
            messageTitle = activity.getString(R.string.buy_premium_success_title)
            messageText = activity.getString(R.string.buy_premium_success_message)
        } else if (billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            messageTitle = activity.getString(R.string.buy_premium_error_title)
            messageText = activity.getString(R.string.buy_premium_error_already_owned_message)
        } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
            // A cancelled purchase leaves showMessage false, so no dialog appears.
            showMessage = false
        }
        if (showMessage) {
            // 使用 activity.runOnUiThread 确保在主线程中更新 UI
            activity.runOnUiThread(ShowAlertRunnable(
                activity,
                 Ref.ObjectRef<String>().apply { element = messageTitle },
                 Ref.ObjectRef<String>().apply { element = messageText },
                 Ref.BooleanRef().apply { element = successful }
            ))
        }
    }
}
