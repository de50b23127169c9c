/*
 * Drives MainActivity under Robolectric to check where ads appear and how the download quota gates
 * downloads. Every test first calls start, which resets the shared AppConfig ad and quota fields
 * and clears the recorded analytics events; it then reads results from shown dialogs, view
 * children, toasts and the event list. A full-screen ad is any shown dialog that holds a TextView
 * reading exactly "Ad" and no watch-ad button, and tapAdsAway closes each one by clicking that
 * view. Downloads are counted through "downloadStart" events, so clickDownload reports a running
 * total, not the effect of one tap. Because the config is shared state, start must come before any
 * helper or assertion.
 */
package app

import android.Manifest
import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.data.entity.FileEntity
import app.downloader.model.DownloadStatus
import app.downloads.list.ItemViewType
import app.premium.PremiumLauncher
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.data.AppDatabase
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity
import java.time.Duration
import java.util.Date
import kotlin.concurrent.thread

/** The ads (interstitial, banner, MREC, native, rewarded) and the download quota. */
@RunWith(RobolectricTestRunner::class)
class AdsQuotaTest {
    /**
     * Assigned by start; every helper reads it, so none may run before start.
     */
    private lateinit var app: Application

    /**
     * Sets the same baseline for every test: MREC and native ads on, a native ad every 5 rows, a
     * reward of 3 downloads. Passing adsOn = false is how the second test gets a case with no
     * rewarded ad to offer. Clearing the events last means counts only see what this test
     * triggers.
     */
    private fun start(adsOn: Boolean = true) {
        app = startApp()
        // The storage permissions are granted up front so a download tap goes on to start a
        // download instead of stopping at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AppConfig.adsEnabled = adsOn
        AppConfig.showMrec = true
        AppConfig.nativeAdsEnabled = true
        AppConfig.nativeAdInterval = 5
        AppConfig.quotaReward = 3
        events().clear()
    }

    /**
     * The analytics instance's recorded event names; count and the "in" checks below both read
     * this list.
     */
    private fun events() = FirebaseAnalytics.getInstance(app).events

    /** The shown full-screen ads (the stand-in's "Ad" windows). */
    private fun fullScreenAds(): List<Dialog> = ShadowDialog.getShownDialogs()
        .filter { it.isShowing && (it.window!!.decorView.findViewWithText("Ad") != null) && it.findViewById<View>(R.id.buttonWatchAd) == null }

    /**
     * Depth-first search for a TextView whose text equals the argument exactly; children are tried
     * in index order, the first match wins, and any other leaf view gives null.
     */
    private fun View.findViewWithText(text: String): View? = when {
        this is TextView && this.text == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findViewWithText(text) }
        else -> null
    }

    /** Taps every full-screen ad away, as the user does; returns how many there were. */
    private fun tapAdsAway(): Int = fullScreenAds().onEach { it.window!!.decorView.findViewWithText("Ad")!!.performClick() }.size
        .also { idle() }

    /**
     * The watch-ad dialog is told apart by its buttonWatchAd view; lastOrNull picks the newest one
     * still showing and gives null when none is showing.
     */
    private fun watchAdDialog() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.buttonWatchAd) != null }

    /** MainActivity with a Pinterest link shared into it, once the options dialog lists the link's options. */
    private fun mainWithOptions() {
        // ACTION_SEND with the link in EXTRA_TEXT is a share into the app; setup then takes the
        // activity through create, start and resume.
        val intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_TEXT, "https://www.pinterest.com/pin/123456789/")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Polls until the dialog controller's media result has at least one item. An empty list
        // maps to null through takeIf, so the wait goes on until the options can be clicked.
        await { main.downloadFragment.downloadDialogController?.getMediaResult()?.items?.takeIf { it.isNotEmpty() } }
        // Closes any full-screen ad shown during start-up, so later tapAdsAway counts only include
        // ads that came up after this point.
        tapAdsAway()
    }

    /**
     * Counts exact matches, so an event logged twice counts twice.
     */
    private fun count(event: String) = events().count { it == event }

    /** The options dialog (kept, and shown again, by the download tab). */
    private fun optionsDialog() = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.recyclerViewDownloadOptions) != null }

    /** Taps the first option's download icon; returns the downloads started so far once it started one or the watch-ad dialog. */
    private fun clickDownload(): Int {
        // Baseline taken before the tap, so the wait below can tell when a new download has
        // started.
        val started = count("downloadStart")
        val list = optionsDialog().findViewById<RecyclerView>(R.id.recyclerViewDownloadOptions)
        // A fixed measure and layout make the RecyclerView bind a view holder for position 0;
        // without them findViewHolderForAdapterPosition returns null here and the !! throws.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imageViewDownload).performClick()
        // The tap has settled once a new downloadStart is logged or the watch-ad dialog shows;
        // await keeps polling while the block yields null.
        await { true.takeIf { count("downloadStart") > started || watchAdDialog() != null } }
        // Returns the running total, so successive calls give 1, 2, ... and a blocked tap repeats
        // the previous number.
        return count("downloadStart")
    }

    @Test
    fun downloadsGoUntilTheQuotaIsUsedThenTheWatchAdDialogsRewardLetsTheNextOneThrough() {
        start()
        mainWithOptions()
        // The MREC container's first child is an AdView once the options dialog has shown.
        assertTrue(optionsDialog().findViewById<ViewGroup>(R.id.relativeLayoutMrecContainer).getChildAt(0) is AdView)
        // The quota is set only after the dialog is up. With 2 remaining and 0 used, two taps
        // download and the third finds the quota used up.
        AppConfig.quotaRemaining = 2
        AppConfig.quotaUsed = 0
        assertEquals(1, clickDownload())
        assertEquals(2, clickDownload())
        // Each started download adds one to quotaUsed, and quotaRemaining is left as it was: used
        // 2 now equals remaining 2.
        assertEquals(2, AppConfig.quotaUsed)
        // Closes any full-screen ad the two downloads brought up, so the later tapAdsAway count
        // covers only the rewarded ad.
        tapAdsAway()

        // used up: the watch-ad dialog instead of a download
        assertEquals(2, clickDownload())
        // Kept so the test can check afterwards that paying the reward closed it.
        val dialog = watchAdDialog()!!
        // its countdown starts the rewarded ad; closing it pays the reward
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Exactly one full-screen ad, the rewarded one, is shown and then tapped closed.
        assertEquals(1, tapAdsAway())
        assertFalse(dialog.isShowing)
        // The reward is added to the remaining quota: 2 + quotaReward 3 = 5, which puts used 2
        // back below the limit.
        assertEquals(5, AppConfig.quotaRemaining)
        // The toast text is formatted with the reward amount, 3.
        assertEquals(app.getString(R.string.you_earn_free_quota_please_click_download_again, 3), ShadowToast.getTextOfLatestToast())
        // The third download now starts, so the running total reaches 3.
        assertEquals(3, clickDownload())
    }

    @Test
    fun withNoRewardedAdToOfferTheUsedUpQuotaStartsOverAndTheDownloadGoesOn() {
        // With ads off there is no rewarded ad to offer once the quota is used up.
        start(adsOn = false)
        mainWithOptions()
        // One download allowed before the limit.
        AppConfig.quotaRemaining = 1
        AppConfig.quotaUsed = 0
        assertEquals(1, clickDownload())
        // The second tap still starts a download instead of showing a dialog, so the total reaches
        // 2.
        assertEquals(2, clickDownload())
        assertEquals(1, count("DownloadQuotaFinished"))
        assertNull(watchAdDialog())
        // Trace: after the first download, used 1 equals remaining 1. The second tap logs
        // DownloadQuotaFinished, used starts again from 0, and the new download brings it to 1.
        assertEquals(1, AppConfig.quotaUsed)
    }

    @Test
    fun fullSpeedDialogRewardsWithItsToastOrSaysNoAdIsLoaded() {
        start()
        // Started without a shared link, so only the start-up ads and the navigation are involved.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Closes the start-up interstitial so it does not count as the rewarded ad below.
        tapAdsAway()
        // The full-speed navigation item opens the same watch-ad dialog that the quota uses.
        shadowOf(main).clickMenuItem(R.id.navigation_full_speed)
        val dialog = watchAdDialog()!!
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(1, tapAdsAway())
        assertFalse(dialog.isShowing)
        // The reward toast is formatted with AppConfig.rewardCount.
        assertEquals(app.getString(R.string.you_earn_full_speed_opportunities, AppConfig.rewardCount), ShadowToast.getTextOfLatestToast())
        // Records which entry point led to the rewarded ad.
        assertTrue("rewardedWatchAdFromNavigation" in events())

        // a controller made without preloading has no rewarded ad yet
        AppConfig.adController = null
        AppConfig.loadAds(main, false)
        shadowOf(main).clickMenuItem(R.id.navigation_full_speed)
        // The button is tapped at once instead of waiting out the countdown. With no rewarded ad
        // loaded, nothing full-screen shows and the not-found toast appears.
        watchAdDialog()!!.findViewById<View>(R.id.buttonWatchAd).performClick()
        idle()
        assertEquals(0, fullScreenAds().size)
        assertEquals(app.getString(R.string.not_found_ad_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startShowsTheInterstitialTheBannerAndTheMrec() {
        start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Exactly one full-screen ad after start-up, logged as the start interstitial.
        assertEquals(1, fullScreenAds().size)
        assertTrue("showedInterstitialOnStart" in events())
        // The banner sits as the first child of the main content layout.
        assertTrue(main.binding.contentLayout.getChildAt(0) is AdView)
        // The download tab has its own banner in its own content layout.
        assertTrue(main.downloadFragment.binding.contentLayout.getChildAt(0) is AdView)
    }

    /**
     * Inserts on a separate thread and joins it, so every row exists before the activity loads its
     * list. createdAt of it × 1000 ms gives each file its own increasing time.
     */
    private fun downloadedFiles(count: Int) {
        val dao = AppDatabase.getInstance(app).fileDao()
        thread {
            repeat(count) {
                dao.insert(FileEntity(title = "file $it", filePath = "/sdcard/Movies/file$it.mp4", fileName = "file$it",
                    status = DownloadStatus.DOWNLOADED.code, createdAt = Date(it * 1000L)))
            }
        }.join()
    }

    /**
     * Adapter positions whose view type is NATIVE_AD.
     */
    private fun adRows(list: RecyclerView) = (0 until list.adapter!!.itemCount)
        .filter { list.adapter!!.getItemViewType(it) == ItemViewType.NATIVE_AD.value }

    @Test
    fun nativeAdsSitBetweenTheDownloadedRowsAndPremiumTakesEveryAdAway() {
        start()
        // Seven finished files, enough to reach a second native-ad slot at interval 5.
        downloadedFiles(7)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        tapAdsAway()
        main.binding.bottomNavigation.selectedItemId = R.id.navigation_downloaded
        idle()
        val list = main.downloadedItemsFragment.binding.recyclerView
        // 7 file rows plus 2 native-ad rows make 9 items: one ad at position 0, the five files at
        // 1–5, a second ad at 6, then the last two files.
        await { list.adapter?.itemCount?.takeIf { it == 9 } }
        // before the first row (selectedIndex 0) and before the sixth file (interval 5)
        assertEquals(listOf(0, 6), adRows(list))
        // A 5000-pixel-tall layout binds the rows, including the ad row at position 0.
        list.measure(0, 0); list.layout(0, 0, 1000, 5000)
        // This row is kept so the test can check that the premium purchase empties it in place.
        val adRow = list.findViewHolderForAdapterPosition(0)!!.itemView as ViewGroup
        assertTrue(adRow.getChildAt(0) is NativeAdView)

        // the store delivers the premium purchase; its dialog's OK turns the ads off
        PremiumLauncher.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
            mutableListOf(Purchase("""{"productId":"premium","purchaseState":0,"purchaseToken":"t","acknowledged":true}""", ""))
        )
        // Lets the purchase handling post its dialog before its OK button is clicked.
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The banner container is hidden.
        assertEquals(View.GONE, main.binding.contentLayout.visibility)
        // The download tab's ad container has no children left.
        assertEquals(0, main.downloadFragment.binding.contentLayout.childCount)
        // The native ad is removed even from the row that was already bound.
        assertEquals(0, adRow.childCount)
        // A reload after premium gives just the 7 file rows, with no ad rows between them.
        main.downloadedItemsFragment.loadItems(0)
        await { list.adapter?.itemCount?.takeIf { it == 7 } }
        assertEquals(emptyList<Int>(), adRows(list))

        // started again as premium: no interstitial, no banner
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A new MainActivity started under premium.
        idle()
        assertEquals(0, fullScreenAds().size)
        assertEquals(View.GONE, again.binding.contentLayout.visibility)
        // No ad controller is set up while premium is on.
        assertNull(AppConfig.adController)
    }
}
