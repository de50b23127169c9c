/*
 * Hosts the app's two tabs and the hooks around them. onCreate builds the views, restores or
 * creates both fragments, and registers on EventBus. On a fresh start only, it also selects the
 * download tab, keeps a shared link for OpenShareIntentRunnable, and queues the ad or the forced
 * install screen. onResume re-registers with PremiumLauncher so billing results come here.
 * Download events are moved to the UI thread, and the back key passes the tab check, then the exit
 * sheet, while dialogShowing keeps a second sheet from opening.
 */
package videodownloader.pinterest.video.download.pinterestdownloader.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.AppConfig
import app.binding.MainNavigationBinding
import app.binding.WatchAdDialogBinding
import app.download.extract.ui.DownloadFragment
import app.download.extract.ui.DownloadedItemsFragment
import app.downloader.model.DownloadEvent
import app.downloader.model.DownloadStartEvent
import app.files.showIfEligible
import app.premium.PremiumLauncher
import app.ui.handlers.AdNotLoadedClickListener
import app.ui.handlers.BackPressExitListener
import app.ui.handlers.BillingPurchaseCallback
import app.ui.handlers.DismissDialogClickListener
import app.ui.handlers.HideProgressRunnable
import app.ui.handlers.InstallNewAppRunnable
import app.ui.handlers.MainBackClickListener
import app.ui.handlers.MainDismissListener
import app.ui.handlers.MainEventRunnable
import app.ui.handlers.MainNavigationListener
import app.ui.handlers.MainShowAdRunnable
import app.ui.handlers.MainUpdateRunnable
import app.ui.handlers.OpenShareIntentRunnable
import app.ui.handlers.WatchAdCountdownTimer
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import videodownloader.pinterest.video.download.pinterestdownloader.R

/**
 * The main screen: toolbar, the download and downloaded tabs in the bottom navigation, the banner
 * area (contentLayout). Takes a link shared into the app, shows the active downloads on the
 * download tab's badge and asks before exiting.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Set in onCreate. The fragments stay the same instances for the activity's life, or the
     * restored ones after recreation.
     */
    lateinit var binding: MainNavigationBinding
    lateinit var downloadFragment: DownloadFragment
    lateinit var downloadedItemsFragment: DownloadedItemsFragment

    var canExit = false
    var backpressExitBottomSheetDialog: BottomSheetDialog? = null
    /**
     * Blocks a second exit sheet while one is open; it becomes true when the sheet opens.
     */
    @JvmField
    var dialogShowing = false

    /** The link of an ACTION_SEND / ACTION_VIEW intent, extracted once the download tab is up. */
    @JvmField
    var shareUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // started directly by a share, without the splash screen
        if (AppConfig.remoteConfig == null) {
            AppConfig.initialize(applicationContext)
        }
        val root = layoutInflater.inflate(R.layout.activity_main, null, false) as ConstraintLayout
        binding = MainNavigationBinding(
            root,
            root.findViewById(R.id.contentLayout),
            root.findViewById(R.id.bottomNavigation),
            root.findViewById(R.id.fragmentContainer),
            root.findViewById(R.id.toolbar)
        )
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener(MainBackClickListener(this))

        // After recreation the FragmentManager already holds the tabs under these tags, so they
        // are reused instead of added twice. The tags must match the ones showFragment adds with.
        downloadFragment = supportFragmentManager.findFragmentByTag(TAG_DOWNLOAD) as? DownloadFragment
            ?: DownloadFragment()
        downloadedItemsFragment = supportFragmentManager.findFragmentByTag(TAG_DOWNLOADED) as? DownloadedItemsFragment
            ?: DownloadedItemsFragment(false)
        // Set before the initial tab selection below, so that selection goes through
        // MainNavigationListener.
        binding.bottomNavigation.setOnNavigationItemSelectedListener(MainNavigationListener(this))
        // Paired with unregister in onDestroy. EventBus accepts the registration because of the
        // @Subscribe methods below.
        EventBus.getDefault().register(this)

        // Only a fresh start selects the tab, reads the share intent and queues ads. After
        // recreation the restored state stands, and the link is not taken a second time.
        if (savedInstanceState == null) {
            binding.bottomNavigation.selectedItemId = R.id.navigation_download
            shareUrl = when (intent?.action) {
                Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
                Intent.ACTION_VIEW -> intent.dataString
                else -> null
            }
            // posted, so it runs after the download tab is attached and listens on EventBus
            binding.root.post(OpenShareIntentRunnable(this))
            // A forced install returns early, so neither the start-up ad nor the banner setup
            // below runs.
            if (AppConfig.remoteConfig?.optJSONObject("new_app")?.optBoolean("force_install") == true) {
                runOnUiThread(InstallNewAppRunnable(this))
                return
            }
            if (!PremiumLauncher.isPremium()) {
                binding.root.post(MainShowAdRunnable(this))
            }
        }
        // Runs on recreation too: premium hides the banner area, and a free user gets the banner
        // again.
        if (PremiumLauncher.isPremium()) {
            binding.contentLayout.visibility = View.GONE
        } else {
            AppConfig.loadAds(this, false)
            AppConfig.adController?.showBanner(this, binding.contentLayout)
        }
    }

    override fun onResume() {
        super.onResume()
        // PremiumLauncher keeps only the last callback, so registering on each resume takes it
        // back from PreferencesActivity. The owned-purchase query that register() starts can also
        // turn premium on from here.
        PremiumLauncher.register(this, BillingPurchaseCallback(this))
        // bought in settings while this screen was behind: its banner goes too
        if (PremiumLauncher.isPremium()) HideProgressRunnable(this).run()
        runOnUiThread(MainUpdateRunnable(this))
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /** Shows one tab's fragment in fragmentContainer and hides the other. */
    fun showFragment(fragment: Fragment) {
        // A tab is added with its tag on first show, then only shown or hidden, so neither
        // fragment is destroyed when switching.
        val transaction = supportFragmentManager.beginTransaction()
        for ((tab, tag) in listOf(downloadFragment to TAG_DOWNLOAD, downloadedItemsFragment to TAG_DOWNLOADED)) {
            if (tab === fragment) {
                if (tab.isAdded) transaction.show(tab) else transaction.add(R.id.fragmentContainer, tab, tag)
            } else if (tab.isAdded) {
                transaction.hide(tab)
            }
        }
        // DownloadFragment hides its MREC on PremiumBoughtEvent only while shown
        if (PremiumLauncher.isPremium()) transaction.runOnCommit(HideProgressRunnable(this))
        transaction.commit()
    }

    /**
     * EventBus calls subscribers on the posting thread by default, so the event is handed to
     * MainEventRunnable on the UI thread.
     */
    @Subscribe
    fun onDownloadEvent(event: DownloadEvent) {
        runOnUiThread(MainEventRunnable(event, this))
    }

    /** A download started or resumed: from now on it counts on the badge. */
    @Subscribe
    fun onDownloadStart(event: DownloadStartEvent) {
        // Also moved off the posting thread onto the UI thread.
        runOnUiThread(MainUpdateRunnable(this))
    }

    /** A download finished: the rate dialog when it is due. */
    fun onDownloadComplete() {
        showIfEligible(this)
    }

    /** The number of active downloads on the download tab; none removes the badge. */
    fun updateBadge(count: Int) {
        // A count of 3 shows 3 on the download tab. Zero or a negative count removes the badge
        // rather than showing 0.
        if (count > 0) {
            binding.bottomNavigation.getOrCreateBadge(R.id.navigation_download).number = count
        } else {
            binding.bottomNavigation.removeBadge(R.id.navigation_download)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_options, menu)
        // The full-speed entry appears only with ads enabled and no premium. The family apps entry
        // appears only when the config lists at least one app.
        menu.findItem(R.id.navigation_full_speed).isVisible = AppConfig.adsEnabled && !PremiumLauncher.isPremium()
        menu.findItem(R.id.navigation_family_apps).isVisible = (AppConfig.familyApps?.length() ?: 0) > 0
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navigation_private_folder -> startActivity(Intent(this, PrivateFolderLoginActivity::class.java))
            R.id.navigation_full_speed -> showWatchAdDialog()
            R.id.navigation_family_apps -> startActivity(Intent(this, FamilyAppsActivity::class.java))
            R.id.navigation_settings -> startActivity(Intent(this, PreferencesActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** "Watch an ad for full speed": the ad starts by itself when the countdown ends. */
    fun showWatchAdDialog() {
        // The listeners are built before the dialog exists, so they get this holder, which is
        // filled once the dialog is created.
        val dialogRef = Ref.ObjectRef<AlertDialog?>()
        val dialogBinding = WatchAdDialogBinding.inflate(layoutInflater)
        dialogBinding.descriptionText.text = getString(R.string.watch_ad_for_full_speed_description, AppConfig.rewardCount)
        val timer = WatchAdCountdownTimer(dialogBinding, this)
        dialogBinding.watchAdButton.setOnClickListener(AdNotLoadedClickListener(timer, this, dialogRef))
        dialogBinding.noButtonText.setOnClickListener(DismissDialogClickListener(timer, dialogRef))
        dialogRef.element = AlertDialog.Builder(this).setView(dialogBinding.root).create()
        // Cancelling on every dismissal stops the countdown, so nothing fires after the dialog is
        // gone.
        dialogRef.element!!.setOnDismissListener { timer.cancel() }
        dialogRef.element!!.show()
        // The countdown starts only after the dialog is on screen.
        timer.start()
    }

    /** Back leaves the downloaded tab for the download tab; there it asks before exiting. */
    override fun onBackPressed() {
        // Any other tab returns to the download tab through the selection listener, and back does
        // nothing more.
        if (binding.bottomNavigation.selectedItemId != R.id.navigation_download) {
            binding.bottomNavigation.selectedItemId = R.id.navigation_download
            return
        }
        // While the exit sheet is open, further back presses do nothing here.
        if (dialogShowing) {
            return
        }
        val sheet = BottomSheetDialog(this)
        sheet.setContentView(R.layout.bottom_sheet_exit)
        sheet.findViewById<Button>(R.id.buttonExit)?.setOnClickListener {
            sheet.dismiss()
            // The Exit button dismisses the sheet first, then finishes the activity.
            finish()
        }
        sheet.setOnKeyListener(BackPressExitListener(this))
        sheet.setOnDismissListener(MainDismissListener(this))
        // The sheet is kept in a field, and both flags are set before show().
        backpressExitBottomSheetDialog = sheet
        canExit = true
        dialogShowing = true
        sheet.show()
    }

    companion object {
        /**
         * Tags used both to find restored tabs and to add them in showFragment.
         */
        const val TAG_DOWNLOAD = "download"
        const val TAG_DOWNLOADED = "downloaded"
    }
}
