/*
 * Hosts the settings list and the actions behind it. onCreate adds SettingsFragment once and asks
 * the review manager for a review info in the background; rateApp() uses it later if it arrived.
 * onResume registers with PremiumLauncher, so purchase results started from the premium setting
 * reach onPurchasesUpdated. That method turns them into a title, a message and a success flag for
 * PreferencesAlertRunnable.
 */
package videodownloader.pinterest.video.download.pinterestdownloader.ui.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.files.FileActions
import app.files.InAppRateUtils
import app.files.LaunchReviewLambda
import app.premium.PremiumLauncher
import app.ui.handlers.PreferencesAlertRunnable
import app.ui.handlers.PremiumSettingsClickListener
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.play.core.review.ReviewManagerFactory
import kotlin.jvm.internal.Ref
import videodownloader.pinterest.video.download.pinterestdownloader.R

/**
 * Settings: premium (Play Billing, result shown by PreferencesAlertRunnable), feedback, rate.
 */
class PreferencesActivity : AppCompatActivity() {
    val inAppRateUtils = InAppRateUtils(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        // After recreation the FragmentManager restores the fragment, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settingsContainer, SettingsFragment())
                .commit()
        }
        inAppRateUtils.reviewManager = ReviewManagerFactory.create(applicationContext)
        // A failed request leaves reviewInfo null, and rateApp() then opens the store page.
        inAppRateUtils.reviewManager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                inAppRateUtils.reviewInfo = task.result
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered on each resume because PremiumLauncher keeps only the last screen's callback,
        // and MainActivity takes it back on its own resume.
        PremiumLauncher.register(this, ::onPurchasesUpdated)
    }

    /** The purchases-updated callback: the same messages as MainActivity's BillingPurchaseCallback. */
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // The values reach PreferencesAlertRunnable in Ref holders. They start as the generic
        // error, which any unmatched response code keeps.
        val success = Ref.BooleanRef()
        val title = Ref.ObjectRef<String>().apply { element = getString(R.string.buy_premium_error_title) }
        val message = Ref.ObjectRef<String>().apply { element = getString(R.string.buy_premium_error_message) }
        when {
            // Success needs both OK and a purchase list. OK with null purchases falls through to
            // the generic error.
            billingResult.responseCode == BillingResponseCode.OK && purchases != null -> {
                success.element = true
                title.element = getString(R.string.buy_premium_success_title)
                message.element = getString(R.string.buy_premium_success_message)
            }
            // Already owned keeps the error title but shows its own message.
            billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED ->
                message.element = getString(R.string.buy_premium_error_already_owned_message)
            // A cancelled purchase shows no alert at all.
            billingResult.responseCode == BillingResponseCode.USER_CANCELED -> return
        }
        runOnUiThread(PreferencesAlertRunnable(this, title, message, success))
    }

    /** The in-app review when Play has one ready, else the store page. */
    fun rateApp() {
        if (inAppRateUtils.reviewInfo != null) {
            // LaunchReviewLambda is built and invoked at once.
            LaunchReviewLambda(inAppRateUtils, this)()
        } else {
            try {
                // The market: link needs the Play Store app. Without a handler, startActivity
                // throws and the web page opens instead.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (e: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
            // The host must be PreferencesActivity, or this cast throws when the preferences are
            // created.
            val activity = requireActivity() as PreferencesActivity
            // Each key must match one in the preferences XML. A missing key makes findPreference
            // return null, and no listener is set.
            findPreference<Preference>("premium")?.setOnPreferenceClickListener {
                // The listener gets the fragment's list view as the clicked view, and returning
                // true marks the click as handled.
                PremiumSettingsClickListener(activity).onClick(listView)
                true
            }
            findPreference<Preference>("feedback")?.setOnPreferenceClickListener {
                FileActions.showFeedbackDialog(activity)
                true
            }
            findPreference<Preference>("rate")?.setOnPreferenceClickListener {
                activity.rateApp()
                true
            }
        }
    }
}
