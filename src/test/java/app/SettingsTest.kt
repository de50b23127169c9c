/*
 * Drives the settings screen, the premium purchase results and the rate and feedback dialogs
 * through Robolectric, each test starting from startApp. Purchase results are fed straight into
 * PremiumLauncher.onPurchasesUpdated with a built BillingResult and a Purchase parsed from JSON,
 * so no billing connection is involved once a result is given. Dialogs are located by searching
 * the view trees of the shown dialogs for an exact text, and await runs the main looper until they
 * appear. Hidden ads are checked through the visibility of the content layouts on the main screen
 * and on the download tab.
 */
package app

import android.app.Application
import android.app.Dialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.edit
import androidx.preference.PreferenceFragmentCompat
import app.data.entity.FileEntity
import app.downloader.model.DownloadEvent
import app.downloader.model.DownloadStatus
import app.files.getLastShowDate
import app.files.getPrefsInstance
import app.files.showIfEligible
import app.premium.PremiumLauncher
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.PreferencesActivity
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Assigned in start, before every test, from startApp.
     */
    private lateinit var app: Application

    @Before
    fun start() {
        app = startApp()
    }

    @Test
    fun settingsOpenFromTheMenuPremiumWithNoStoreStaysUnpaidAndAPurchaseThereHidesTheMainScreensAds() {
        // The controller is kept so the main screen can be paused and stopped while settings are
        // in front, then restarted and resumed as when the user comes back.
        val mainScreen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainScreen.get()
        main.binding.bottomNavigation.selectedItemId = R.id.navigation_downloaded
        // The settings item is clicked while the downloaded tab is selected.
        shadowOf(main).clickMenuItem(R.id.navigation_settings)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PreferencesActivity::class.java.name, started.component!!.className)
        mainScreen.pause().stop()
        val settings = Robolectric.buildActivity(PreferencesActivity::class.java, started).setup().get()

        // Tapping premium with no store connection ends in the error dialog and its message. After
        // it is dismissed the user is still unpaid and ads are still on.
        row(settings, "premium").performClick()
        val failed = await { shownDialog(app.getString(R.string.buy_premium_error_title)) }
        assertNotNull(find(failed, app.getString(R.string.buy_premium_error_message)))
        tapOk(failed)
        assertFalse(PremiumLauncher.isPremium())
        assertTrue(AppConfig.adsEnabled)

        // A successful purchase given to the same listener turns ads off as soon as its success
        // dialog has been confirmed.
        PremiumLauncher.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(premiumPurchase()))
        tapOk(await { shownDialog(app.getString(R.string.buy_premium_success_title)) })
        assertFalse(AppConfig.adsEnabled)
        settings.finish()
        // Resuming the main screen must hide its ad container. Switching to the download tab and
        // idling lets that fragment's view update before its container is checked.
        mainScreen.restart().resume()
        assertEquals(View.GONE, main.binding.contentLayout.visibility)
        main.binding.bottomNavigation.selectedItemId = R.id.navigation_download
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, main.downloadFragment.binding.contentLayout.visibility)
    }

    @Test
    fun purchaseResultsShowTheirDialogAndABoughtPurchaseHidesTheBannerAndTheMrec() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The MREC container is captured while ads still show, so it can be compared after the
        // purchase.
        val mrec = main.downloadFragment.binding.contentLayout
        assertEquals(View.VISIBLE, main.binding.contentLayout.visibility)

        // The looper is idled first so any dialog would have been posted. A user cancel must show
        // no error dialog.
        PremiumLauncher.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shownDialog(app.getString(R.string.buy_premium_error_title)))

        // An already-owned response shows its own message but does not make the user premium, and
        // the banner stays visible.
        PremiumLauncher.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        tapOk(await { shownDialog(app.getString(R.string.buy_premium_error_already_owned_message)) })
        assertFalse(PremiumLauncher.isPremium())
        assertEquals(View.VISIBLE, main.binding.contentLayout.visibility)

        PremiumLauncher.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(premiumPurchase()))
        // Premium is set synchronously by the OK result, before the success dialog is even looked
        // up.
        assertTrue(PremiumLauncher.isPremium())
        tapOk(await { shownDialog(app.getString(R.string.buy_premium_success_title)) })
        assertEquals(View.GONE, main.binding.contentLayout.visibility)
        assertEquals(View.GONE, mrec.visibility)
        assertFalse(AppConfig.adsEnabled)
    }

    @Test
    fun rateDialogShowsWhenADownloadFinishesStoresTheStarsAndWaitsTheDaysItsRuleGives() {
        val prefs = getPrefsInstance(app)
        // Prefs are cleared so that no earlier show date or star count delays the first showing.
        prefs.edit { clear() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A DOWNLOADED event posted on EventBus is what brings up the rate dialog on the main
        // screen.
        EventBus.getDefault().post(DownloadEvent(FileEntity(), DownloadStatus.DOWNLOADED))
        val dialog = await { shownDialog(app.getString(R.string.apprate_dialog_title)) }
        assertNotNull(getLastShowDate(app))
        // Choosing a rating closes the dialog immediately and stores the star count.
        dialog.findViewById<RatingBar>(R.id.appCompatRatingBar).rating = 3f
        assertFalse(dialog.isShowing)
        assertEquals(3, prefs.getInt("last_apprate_stars_value", 0))

        // Stores the stars and a last-show date the given number of days plus one minute in the
        // past, dismisses any leftover dialog, then returns whether showIfEligible shows it again.
        fun shownAfter(days: Long, stars: Int): Boolean {
            prefs.edit {
                putInt("last_apprate_stars_value", stars)
                putLong("last_apprate_dialog_showed_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days) - 60_000)
            }
            ShadowDialog.getLatestDialog()?.dismiss()
            return showIfEligible(main)
        }
        assertFalse(shownAfter(0, 3))
        assertFalse(shownAfter(4, 3)) // 2 + (5 - 3) days must have passed, and more
        assertTrue(shownAfter(5, 3))
        // With five stars the wait is 2 + (5 - 5) = 2 days, so three days and a minute is enough.
        assertTrue(shownAfter(3, 5))
        assertFalse(shownAfter(2, 0)) // 5 stars or not rated: more than 2 days
    }

    @Test
    fun feedbackSendOpensAMailToTheAppsAddressWithTheTextAndTheDeviceDetails() {
        // Registers an activity that handles ACTION_SENDTO with the mailto scheme, so the app's
        // mail intent has something to resolve to.
        val mail = ComponentName("mail.app", "mail.app.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(app.packageManager).addIntentFilterForActivity(mail,
            IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        val settings = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()

        row(settings, "feedback").performClick()
        // The feedback dialog is taken as the latest showing dialog, with no text to search for.
        val dialog = await { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } } as AlertDialog
        dialog.findViewById<AppCompatEditText>(R.id.editTextLarge)!!.setText("Cannot save a pin")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertEquals("mailto:", sent.dataString)
        assertEquals(listOf(AppConfig.feedbackEmail), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("FEEDBACK - " + app.getString(R.string.app_name), sent.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = sent.getStringExtra(Intent.EXTRA_TEXT)!!
        // The typed text comes first, followed by three newlines and then the device details.
        assertTrue(text, text.startsWith("Cannot save a pin\n\n\n"))
        // The details include the device model, the SDK level between "/" and " /", and the
        // package name.
        assertTrue(text, text.contains(Build.MODEL) && text.contains("/${Build.VERSION.SDK_INT} /") && text.contains(app.packageName))
    }

    /**
     * A purchase of the product "premium" in state 0 that is already acknowledged, in the JSON
     * form the Purchase constructor parses.
     */
    private fun premiumPurchase() = Purchase(
        "{\"productId\":\"premium\",\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature")

    private fun tapOk(dialog: Dialog) {
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only the response code is set, which is all that onPurchasesUpdated is given here.
     */
    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /** The settings row of a preference, as the user taps it. */
    private fun row(settings: PreferencesActivity, key: String): View {
        // single() fails if the settings activity holds any fragment besides the preference
        // screen.
        val fragment = settings.supportFragmentManager.fragments.single() as PreferenceFragmentCompat
        // The preference adapter maps the key to its adapter position. The view holder is non-null
        // only for a row that is laid out, so the row must be on screen.
        val position = (fragment.listView.adapter as androidx.preference.PreferenceGroup.PreferencePositionCallback)
            .getPreferenceAdapterPosition(key)
        return fragment.listView.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Returns null until a showing dialog contains the exact text, which lets await keep polling.
     */
    private fun shownDialog(text: String): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && find(it, text) != null }

    /**
     * Searches depth-first from the dialog's decor view and returns the first TextView whose whole
     * text equals the given one.
     */
    private fun find(dialog: Dialog, text: String): View? {
        fun walk(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { walk(view.getChildAt(it)) }
            else -> null
        }
        return walk(dialog.window!!.decorView)
    }
}
