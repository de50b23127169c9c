/*
 * Hosts the screen where a page URL is pasted, typed or received and turned into downloadable
 * media options on a background coroutine, next to the list of queued downloads. The clipboard
 * route on resume or AutoStartDownloadEvent and the OpenUrlEvent route both set currentUrl and
 * call performExtractDownloadUrls. That method drops disconnected, invalid and YouTube URLs, and
 * URLs of sibling apps, which get a promotion dialog instead. It then reuses a cached result or
 * launches extractUrls on ioScope, which tries configured extractors in order and hands the
 * outcome back to the UI thread. Download queue callbacks are re-posted through EventBus and
 * handled by the subscribers here, which stay registered from onAttach to onDetach.
 */
package app.download.extract.ui

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import app.AppConfig
import app.premium.PremiumLauncher
import app.binding.DualRecyclerBinding
import app.binding.OtherAppAdBinding
import app.data.entity.FileEntity
import app.download.DownloadQueue
import app.download.DownloadEventListener as DownloadQueueEventListener
import app.downloader.model.AutoStartDownloadEvent
import app.downloader.model.DownloadEvent
import app.downloader.model.DownloadProgressEvent
import app.downloader.model.DownloadStartEvent
import app.downloader.model.DownloadStatus
import app.downloader.model.MediaKind
import app.downloader.model.MediaResult
import app.downloader.model.OpenUrlEvent
import app.downloader.model.Platform
import app.downloader.model.PremiumBoughtEvent
import app.downloader.model.Site
import app.downloader.model.UpdateLastUrlEvent
import app.downloader.model.UrlItem
import app.downloader.model.WebSource
import app.downloads.list.DownloadListAdapter
import app.downloads.list.FamilyAppsAdapter
import app.extractors.MediaPageSource
import app.extractors.TikTokExtractor
import app.files.FileActions
import app.files.FirebaseAnalyticsLogger
import app.files.prefs
import app.ui.dialog.DownloadDialogController

import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import timber.log.Timber

import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity

/**
 * Subscribers and the text watcher reach binding, so any code path touching it must run after
 * onCreateView has assigned it.
 */
class DownloadFragment : Fragment() {
    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * Extraction coroutines run here on the IO dispatcher; the only cancellation in this class
     * goes through extractJob.
     */
    val ioScope = CoroutineScope(Dispatchers.IO)
    val uiScope = CoroutineScope(Dispatchers.Main)
    lateinit var binding: DualRecyclerBinding
    /**
     * Holds the most recent extraction. performExtractDownloadUrls reads it to tell whether an
     * extraction is running and cancels it when a forced request for a different URL arrives.
     */
    var extractJob: Job? = null
    /**
     * Synchronized because it is shared with DownloadListAdapter and refilled from the queue.
     * onViewCreated clears and repopulates it before handing it to the adapter.
     */
    val downloadItems: MutableList<FileEntity> = Collections.synchronizedList(ArrayList())

    /**
     * Assigned in onViewCreated and null before the first view is created.
     */
    var downloadAdapter: DownloadListAdapter? = null

    //invisible for user
    //used to reduce duplicated requests for the same url
    var lastExtractedUrl: String = ""

    /**
     * The last clipboard URL accepted by pasteUrlFromClipboard. Equal clipboard contents are
     * ignored later, so returning to the screen does not re-extract the same link.
     */
    var lastPastedUrl: String? = null
    /**
     * Mirrors the edit text through urlTextWatcher and is written back into the field in onResume
     * when non-empty, so typed text survives view recreation.
     */
    var lastPastedText: String? = ""

    //invisible for user
    //not cleared when clear edit text
    var currentUrl: String? = null

    /**
     * The latest extraction outcome, written from the IO coroutine. performExtractDownloadUrls
     * shows it again without extracting when its pageUrl matches and it has items.
     */
    var extractResult: MediaResult? = null
    /**
     * Turns download queue callbacks into EventBus events that this fragment's subscribers
     * consume.
     */
    val downloadEventListener: DownloadQueueEventListener = DownloadEventListener()
    /**
     * Built in onCreate and rebuilt in performExtractDownloadUrls if it is null there.
     */
    var downloadDialogController: DownloadDialogController? = null
    /**
     * Registered in onCreate because activity-result launchers must be registered during
     * initialization, before the fragment is started.
     */
    var permissionLauncher: ActivityResultLauncher<Intent>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registering at attach time keeps subscribers live while no view exists, so the ones
        // touching binding check isVisible or go through runnables.
        EventBus.getDefault().register(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onPrepareOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true)
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            DownloadResultCallback(this)
        )


        // requireActivity is valid here because onCreate always follows onAttach.
        downloadDialogController =
            DownloadDialogController(requireActivity(), this, MrecAdLoader(this))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without a parent, so the returned view is attached by the fragment framework
        // afterwards.
        @SuppressLint("InflateParams") val v =
            layoutInflater.inflate(R.layout.fragment_download, null, false)

        // Builds an exception naming the missing resource, so a layout lacking any required view
        // fails immediately at view creation.
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + v.resources.getResourceName(id))

        val extractButton: AppCompatButton =
            v.findViewById(R.id.buttonExtractDownloadUrls)
                ?: throw missingView(R.id.buttonExtractDownloadUrls)
        val pasteButton: AppCompatButton = v.findViewById(R.id.buttonPaste)
            ?: throw missingView(R.id.buttonPaste)
        val editText: AppCompatEditText = v.findViewById(R.id.editTextTweetUrl)
            ?: throw missingView(R.id.editTextTweetUrl)
        val pasteIcon: AppCompatImageView = v.findViewById(R.id.imageViewPaste)
            ?: throw missingView(R.id.imageViewPaste)
        val mrecContainer: RelativeLayout = v.findViewById(R.id.mrecContainer)
            ?: throw missingView(R.id.mrecContainer)
        val familyAppsList: RecyclerView = v.findViewById(R.id.recyclerFamilyApps)
            ?: throw missingView(R.id.recyclerFamilyApps)
        val downloadingList: RecyclerView =
            v.findViewById(R.id.recyclerViewDownloadingItems)
                ?: throw missingView(R.id.recyclerViewDownloadingItems)
        val relativeLayoutSearchInputContainer: RelativeLayout =
            v.findViewById(R.id.relativeLayoutSearchInputContainer)
                ?: throw missingView(R.id.relativeLayoutSearchInputContainer)
        // Requires the layout root to be a ConstraintLayout; any other root type throws a
        // ClassCastException here.
        val root = v as ConstraintLayout
        // Assigns the lateinit binding that onViewCreated, onResume and the event handlers rely
        // on.
        binding = DualRecyclerBinding(
            root,
            extractButton,
            pasteButton,
            editText,
            pasteIcon,
            mrecContainer,
            familyAppsList,
            downloadingList,
            relativeLayoutSearchInputContainer
        )
        return root
    }

    override fun onDetach() {
        super.onDetach()
        // Pairs with the registration in onAttach so a detached fragment receives no more events.
        EventBus.getDefault().unregister(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val navigationPrivateFolder = menu.findItem(R.id.navigation_private_folder)
        // onPrepareOptionsMenu runs before every menu display, so the private-folder item is
        // hidden each time this screen shows the menu.
        navigationPrivateFolder.isVisible = false

        super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only request code 222 is handled. On grant the user is asked to tap download again,
        // because the interrupted action is not resumed here.
        if (requestCode == 222) {
            // An empty result array, as with an interrupted request, is treated the same as a
            // denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val permissionMessage =
                    getString(R.string.please_click_download_button_again)
                Toast.makeText(context, permissionMessage, Toast.LENGTH_LONG).show()
            } else {
                val permissionMessage =
                    getString(R.string.please_allow_file_write_permission_for_download)
                Toast.makeText(context, permissionMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadProgress(downloadProgressEvent: DownloadProgressEvent) {
        // EventBus already delivers on the main thread, so runOnUiThread runs the runnable
        // immediately. A null activity (detached) skips the update.
        activity?.runOnUiThread(DownloadProgressRunnable(this, downloadProgressEvent))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadStart(downloadStartEvent: DownloadStartEvent) {
        // A started or resumed download triggers a full reload of the list rather than a
        // single-row update.
        activity?.runOnUiThread(LoadItemsRunnable(this))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadStatusChanged(downloadEvent: DownloadEvent) {
        activity?.runOnUiThread(UpdateItemStatusRunnable(downloadEvent, this))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventAutoStartDownload(event: AutoStartDownloadEvent) {
        // Reuses the clipboard path, so the same validity, YouTube and duplicate filters apply.
        pasteUrlFromClipboard()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventPremiumBought(event: PremiumBoughtEvent) {
        //hide Mrec
        try {
            // The visibility check keeps a premium purchase that arrives without a shown view from
            // touching the layout; any failure is only logged.
            if (isVisible && PremiumLauncher.isPremium()) {
                binding.contentLayout.visibility = View.GONE
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventUpdateLastAutoPastedUrl(event: UpdateLastUrlEvent) {
        throw NullPointerException()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSetUrlAndExtract(urlEvent: OpenUrlEvent) {
        // currentUrl is updated even when the view is not visible, so extraction still runs and
        // only the text field update is skipped.
        currentUrl = urlEvent.pageUrl
        if (isVisible) {
            binding.searchInput.setText(currentUrl)
        }

        val forceExtract = true
        // A forced extract cancels a running job for another URL, or just re-shows progress when
        // the same URL is already running.
        performExtractDownloadUrls(forceExtract)
    }

    override fun onResume() {
        super.onResume()

        // Restoring the typed text first lets a new clipboard URL pasted just after replace it.
        if (lastPastedText != null && !lastPastedText!!.isEmpty()) {
            binding.searchInput.setText(lastPastedText)
        }

        pasteUrlFromClipboard()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as MainActivity).supportActionBar?.hide()

        val mLayoutManager = LinearLayoutManager(activity?.applicationContext)

        binding.downloadingList.setLayoutManager(mLayoutManager)

        val mDefaultItemAnimator = DefaultItemAnimator()
        // Turning off change animations keeps rows from cross-fading on every progress
        // notification.
        mDefaultItemAnimator.setSupportsChangeAnimations(false)
        binding.downloadingList.setItemAnimator(mDefaultItemAnimator)
        // Clearing before copying the queue snapshot avoids duplicate rows when the view is
        // recreated on the same fragment instance.
        downloadItems.clear()
        downloadItems.addAll(DownloadQueue.downloadQueue)
        downloadAdapter = DownloadListAdapter(
            activity as AppCompatActivity,
            downloadItems,
            DownloadActionListener(this)
        )
        binding.downloadingList.adapter = downloadAdapter
        binding.extractButton.setOnClickListener(ExtractClickListener(this))
        try {
            // Removing first ensures the single watcher instance is never attached twice to the
            // field.
            binding.searchInput.removeTextChangedListener(urlTextWatcher)
        } catch (e: Exception) {
        }

        binding.searchInput.addTextChangedListener(urlTextWatcher)
        binding.searchInput.setOnEditorActionListener(SubmitEditorActionListener(this))


        // The paste icon and the paste button share the same behaviour.
        binding.pasteIcon.setOnClickListener(PasteUrlClickListener(this))
        binding.pasteButton.setOnClickListener(PasteUrlClickListener(this))


        try {
            // A failure while building the family-apps list is logged and does not stop the
            // remaining setup.
            setupFamilyApps()
        } catch (e: Exception) {
            Timber.d(e)
        }

        // Ads are loaded before the MREC is requested below.
        AppConfig.loadAds(requireActivity() as AppCompatActivity, true)

        //hide Mrec
        if (!AppConfig.showMrec) {
            // The MREC container is hidden when configuration turns MREC off.
            binding.contentLayout.visibility = View.GONE
        }

        try {
            val activity = activity
            if (activity != null) {
                val adManager = AppConfig.adController
                if (adManager != null) {
                    // The MREC is requested only when both an activity and an ad controller exist;
                    // errors are logged.
                    adManager.showMrec(
                        activity,
                        binding.contentLayout
                    )
                }
            }
        } catch (e: Exception) {
            Timber.d(e)
        }

        // Assumes the host is MainActivity; the badge shows the count of active downloads.
        val mainActivity = activity as MainActivity
        mainActivity.updateBadge(DownloadQueue.countActive())
    }

    val urlTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // Only afterTextChanged records anything, and it reads the whole field rather than the
        // changed span.
        override fun afterTextChanged(s: Editable?) {
            lastPastedText = binding.searchInput.getText().toString()
        }
    }

    //pastes a new valid url from the clipboard into the edittext
    // and extracts it
    fun pasteUrlFromClipboard() {
        val clipboard =
            requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        val pasteData: String
        var urlItem: ClipData.Item? = null


        val clip = clipboard.primaryClip

        if (clip != null) {
            // Only the first clip item is examined.
            urlItem = clip.getItemAt(0)
        }


        if (urlItem != null) {
            val item = urlItem.text
            pasteData = item.toString()
        } else {
            pasteData = ""
        }

        if (pasteData.isEmpty()) {
            //paste nothing
            return
        }

        // Only http and https URLs are accepted for auto paste.
        val isValidUrl = URLUtil.isHttpUrl(pasteData) || URLUtil.isHttpsUrl(
            pasteData
        )
        if (!isValidUrl) {
            //paste invalid url
            return
        }

        if (pasteData == lastPastedUrl) {
            //paste the same url
            return
        }

        val host = Uri.parse(pasteData).host
        // YouTube hosts return before lastPastedUrl is updated, so such a clipboard is re-checked
        // on every resume.
        if (host != null && (
                    //no auto paste for youtube urls
                    host.contains("youtube.com")
                            || host.contains("youtu.be")
                    )
        ) {
            return
        }

        // paste new valid url
        lastPastedUrl = pasteData

        // The URL is recorded as pasted but not re-extracted when it is already the current one,
        // for example after an OpenUrlEvent.
        if (pasteData == currentUrl) {
            return
        }

        //new valid url
        currentUrl = pasteData
        // Non-forced, so it is skipped whenever any extraction is running, even though currentUrl
        // now holds the pasted URL.
        performExtractDownloadUrls(false)

        // The text field is updated only while the view is visible.
        if (isVisible) {
            binding.searchInput.setText(pasteData)
        }
    }

    /**
     * Shows nothing when the feature is off, the config has no entries, the array is empty, or the
     * user is premium.
     */
    fun setupFamilyApps() {
        if (!AppConfig.showFamilyApps) {
            return
        }

        val familyApps = AppConfig.familyApps

        if ((familyApps == null)) {
            return
        }

        val appsLength = familyApps.length()

        if (appsLength < 1) {
            return
        }

        if (PremiumLauncher.isPremium()) {
            return
        }

        val mLayoutManagerpopularApps =
            LinearLayoutManager(activity?.applicationContext, RecyclerView.HORIZONTAL, false)

        binding.familyAppsList.setLayoutManager(mLayoutManagerpopularApps)

        val lengthApps = familyApps.length()


        val apps: MutableList<JSONObject> = ArrayList()

        for (i in 0..<lengthApps) {
            val familyApp = familyApps.getJSONObject(i)

            // Entries without show_in_main count as false. For example, three entries marked true,
            // false and absent leave one app in the row.
            val showInMain = familyApp.optBoolean("show_in_main", false)

            if (!showInMain) {
                continue
            }

            apps.add(familyApp)
        }

        val adapterPopular = FamilyAppsAdapter(
            activity as AppCompatActivity,
            apps,
            object : FamilyAppsAdapter.FamilyAppClickListener {
                override fun onAppClick(item: JSONObject, position: Int) {
                    //send firebase event click app
                    val bundleFirebase = Bundle()
                    // Spaces are stripped from short_name before it is logged; getString throws a
                    // JSONException if the key is missing.
                    val mAppName = item.getString(
                        "short_name"
                    ).replace(" ", "")
                    bundleFirebase.putString("app_name", mAppName)
                    FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics
                        .logEvent("clickFamilyAppInMain", bundleFirebase)


                    // Casting the host at click time requires the fragment to still be attached.
                    val activity = this@DownloadFragment.activity as AppCompatActivity
                    val appPackageName = item.getString("package_name")
                    // The store app's market link is tried first; if starting it throws, for
                    // example because no activity handles it, the https store page is opened
                    // instead.
                    try {
                        activity.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                "market://details?id=$appPackageName".toUri()
                            )
                        )
                    } catch (anfe: Exception) {
                        activity.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                "https://play.google.com/store/apps/details?id=$appPackageName".toUri()
                            )
                        )
                    }
                }
            })

        binding.familyAppsList.setAdapter(adapterPopular)
    }

    /**
     * force is true for OpenUrlEvent and false for the clipboard route. Checks run in order:
     * running job, connectivity, empty URL, URL scheme, YouTube, sibling-app promotion, cached
     * result, and only then a new job.
     */
    fun performExtractDownloadUrls(force: Boolean) {
        val originalUrl = currentUrl
        // Counts as extracting only when a job exists, is not completed and is active. A null job
        // gives false, and so does a cancelled job that has not finished yet.
        val extracting = !(extractJob?.isCompleted ?: true) && (extractJob?.isActive ?: false)
        val sameUrl = lastExtractedUrl == originalUrl
        // Example: a job runs for URL A and an OpenUrlEvent brings B. sameUrl is false, so the A
        // job is cancelled and B is extracted. A second forced A instead shows progress and
        // returns.
        if (force) {
            if (extracting && sameUrl) {
                //already extracting, do not extract twice
                downloadDialogController?.showProgress()
                FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics
                    .logEvent("performExtractDownloadUrlsSameUrl", null)

                return
            }
            //start new extracting
            extractJob?.cancel()
        } else {
            if (extracting) {
                //already extracting, do not extract twice
                return
            }
        }

        val connectivityManager = requireActivity()
            .applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        var activeNetwork: NetworkInfo? = null

        activeNetwork = connectivityManager.activeNetworkInfo

        // No active network counts as disconnected; the toast is shown before the URL is checked.
        val isConnected = activeNetwork != null &&
                activeNetwork.isConnected


        if (!isConnected) {
            val noInternetError = getString(R.string.network_connection_error)

            Toast.makeText(
                activity?.applicationContext, noInternetError,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        //if invalid url stay in current page and show error message
        if (originalUrl == null || originalUrl.isEmpty()) {
            return
        }
        val isValidUrl = URLUtil.isHttpUrl(originalUrl) || URLUtil.isHttpsUrl(
            originalUrl
        )
        if (!isValidUrl) {
            val pleaseInsertCorrectUrlMessage =
                getString(R.string.please_enter_valid_url)
            Toast.makeText(
                context, pleaseInsertCorrectUrlMessage,
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        //do not download from youtube


        if (FileActions.isYoutubeUrl(originalUrl)) {
            FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics
                .logEvent("downloadFragmentExtractYoutubeError", null)
            val ctx = requireActivity() as AppCompatActivity
            val dialogTitle = getString(R.string.youtube_dont_allow_dialog_title)
            val dialogMessageText = getString(R.string.youtube_dont_allow_message)
            val alertDialogBuilder =
                AlertDialog.Builder(ctx)
            alertDialogBuilder.setTitle(dialogTitle)
            alertDialogBuilder.setMessage(dialogMessageText)
            // The OK button's listener does nothing because AlertDialog buttons close the dialog
            // on their own.
            alertDialogBuilder.setPositiveButton(
                ctx.applicationContext.getString(R.string.ok),
                DialogDismissListener()
            )
            val dialog = alertDialogBuilder.create()
            dialog.show()

            return
        }

        var itemWebSource: WebSource? = null
        var sourceWebSource: WebSource? = null
        try {
            // If either detection throws, the failed value stays null and the flow continues as if
            // the URL belonged to this app's own source.
            itemWebSource = FileActions.detectWebSource(originalUrl)
            sourceWebSource = FileActions.detectSourceSite(
                originalUrl
            )

            // The analytics event fires only for sources that differ from this app's configured
            // one.
            if (sourceWebSource != null && sourceWebSource != AppConfig.currentWebSource) {
                val eventName = "supportedSourceApp_" + sourceWebSource.code
                FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics
                    .logEvent(eventName, null)
            }
        } catch (ex: Exception) {
            Timber.d(ex)
        }

        // urls of another app of the family open a dialog that promotes that app instead
        var showedOtherAppDialog = true
        if (sourceWebSource != AppConfig.currentWebSource && sourceWebSource != null) {
            try {
                // Source codes with no matching config entry map to null and fall through to
                // normal extraction.
                val otherApp: JSONObject? = when (sourceWebSource.code) {
                    Platform.INSTAGRAM.webSource.code -> AppConfig.instagramApp
                    Platform.INSTAGRAM_STORY.webSource.code -> AppConfig.instagramStoryApp
                    Platform.PINTEREST.webSource.code -> AppConfig.pinterestApp
                    Platform.TWITTER.webSource.code -> AppConfig.twitterApp
                    Platform.TIKTOK.webSource.code -> AppConfig.tiktokApp
                    Platform.FACEBOOK.webSource.code -> AppConfig.facebookApp
                    Platform.ALL_DOWNLOADER.webSource.code -> AppConfig.allDownloaderApp
                    else -> null
                }
                if (otherApp != null) {
                    // A missing package_name, app_name or icon_url key throws, is caught below,
                    // and lets extraction continue.
                    val packageName = otherApp.getString("package_name")
                    if (!packageName.isNullOrEmpty()) {
                        // Closes the progress or options dialog so only the promotion dialog is on
                        // screen.
                        downloadDialogController?.dismissDialog()
                        // The holder lets the close button's listener, created before the dialog
                        // exists, reach the dialog once it is assigned below.
                        val dialogRef = Ref.ObjectRef<AlertDialog>()
                        val adBinding = OtherAppAdBinding.inflate(LayoutInflater.from(activity))
                        adBinding.appNameText.text = otherApp.getString("app_name")
                        val iconUrl = otherApp.getString("icon_url")
                        if (!iconUrl.isNullOrEmpty()) {
                            adBinding.appIconView.visibility = View.VISIBLE
                            // Loading with the application context ties the image request to the
                            // application rather than this fragment.
                            Glide.with(requireActivity().applicationContext)
                                .load(otherApp.getString("icon_url"))
                                .into(adBinding.appIconView)
                        } else {
                            adBinding.appIconView.visibility = View.GONE
                        }
                        adBinding.installAppButton.setOnClickListener(OpenStoreClickListener(this, otherApp))
                        adBinding.closeButton.setOnClickListener(DismissDialogClickListener(dialogRef))
                        val dialogBuilder = AlertDialog.Builder(requireActivity())
                        dialogBuilder.setView(adBinding.root)
                        val dialog = dialogBuilder.create()
                        dialogRef.element = dialog
                        dialog.show()
                    } else {
                        showedOtherAppDialog = false
                    }
                } else {
                    showedOtherAppDialog = false
                }
            } catch (ex: Exception) {
                Timber.d(ex)
                showedOtherAppDialog = false
            }
        } else {
            showedOtherAppDialog = false
        }
        if (showedOtherAppDialog) {
            return
        }

        if (downloadDialogController == null) {
            downloadDialogController =
                DownloadDialogController(requireActivity(), this, MrecAdLoader(this))
        }
        downloadDialogController?.showProgress()

        // Set before the cache check, so it also names the URL when a cached result is shown
        // without a job.
        lastExtractedUrl = originalUrl

        // the last result of the same url is shown again without extracting
        if (extractResult?.pageUrl == originalUrl) {
            val optionsCount = extractResult?.items?.size ?: 0
            if (optionsCount > 0) {
                downloadDialogController?.showOptions(extractResult)
                FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics
                    .logEvent("extractDownloadOptionsSameUrl", null)
                return
            }
        }


        // extractUrls reports back through a runnable posted to the UI thread; the returned job is
        // kept for the duplicate checks above.
        extractJob = ioScope.launch {
            extractUrls(originalUrl, itemWebSource)
        }
    }

    /**
     * Defined on CoroutineScope so ensureActive checks the launching job. Each check follows a
     * network call, so a cancelled run never assigns extractResult or posts to the UI.
     */
    private suspend fun CoroutineScope.extractUrls(pageUrl: String, itemWebSource: WebSource?) {
        try {
            extractResult?.reset()

            // The order is a comma-separated list of extractor codes configured for this URL.
            var extractSourceOrder: String? = AppConfig.getExtractSourceOrder(pageUrl)

            // for some apps the source order of the item's web source replaces the app's own one
            if (itemWebSource != null && (extractSourceOrder.isNullOrEmpty()
                        || FileActions.detectSourceSite(pageUrl) != AppConfig.currentWebSource)
            ) {
                val itemExtractor = FileActions.createDownloader(itemWebSource.code)
                val itemSourceOrder = AppConfig.getSourceOrder(itemWebSource.code)
                val appWebSource = AppConfig.currentWebSource
                // && binds tighter than ||, so this means: the app is ALL_DOWNLOADER, or the app
                // is one of the Instagram kinds and the item is from Facebook.
                if (appWebSource == Platform.ALL_DOWNLOADER.webSource
                    || arrayOf(
                        Platform.INSTAGRAM.webSource,
                        Platform.INSTAGRAM_STORY.webSource
                    ).contains(appWebSource)
                    && itemWebSource == Site.FACEBOOK.webSource
                ) {
                    // The item's configured order wins. Otherwise the single alternate source of
                    // the item's extractor is used, and a null extractor leaves the order
                    // unchanged.
                    if (itemSourceOrder.isEmpty()) {
                        if (itemExtractor != null) {
                            extractSourceOrder = itemExtractor.getAlternateSource().code
                        }
                    } else {
                        extractSourceOrder = itemSourceOrder
                    }
                }
            }

            var loginRequired = false

            // With no order, the loop is skipped and the UI runnable is still posted with
            // loginRequired false.
            if (extractSourceOrder.isNullOrEmpty()) {
                FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics
                    .logEvent("nullExtractSourceOrderError", null)
            } else {
                // One UrlItem is shared across all attempts, so a cookie set for one source stays
                // on it for later sources in the loop.
                val urlItem = UrlItem(
                    pageUrl
                )


                // Example: "a,b" tries a first and stops if a returns items; otherwise b is tried.
                // Codes without a downloader are logged and skipped, and the parts are not
                // trimmed.
                val extractSourceList =
                    extractSourceOrder.split(",")
                for (source in extractSourceList) {
                    val extractingPlatform: MediaPageSource? = FileActions.createDownloader(
                        source
                    )
                    if (extractingPlatform == null) {
                        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics
                            .logEvent("nullExtractorError", null)

                        continue
                    }

                    // Stored account cookies are attached only for Instagram or Facebook default
                    // sources, and only when a username is saved.
                    if (extractingPlatform.getDefaultSource().code == Site.INSTAGRAM.webSource.code) {
                        val username = prefs.getString("insta_account_username", null)
                        if (username != null) {
                            val cookies = prefs.getString(
                                "insta_account_cookie_" + username,
                                ""
                            )
                            if (cookies != null) {
                                urlItem.cookie = cookies
                            }
                        }
                    } else if (extractingPlatform.getDefaultSource().code == Site.FACEBOOK.webSource.code) {
                        val username = prefs.getString("facebook_account_username", null)
                        if (username != null) {
                            val cookies = prefs.getString(
                                "facebook_account_cookie_" + username,
                                ""
                            )
                            if (cookies != null) {
                                urlItem.cookie = cookies
                            }
                        }
                    }

                    val tempExtractResult = extractingPlatform.getMedia(urlItem, false)
                    // Throws if the job was cancelled during the network call, so a stale result
                    // never replaces extractResult.
                    ensureActive()
                    extractResult = tempExtractResult

                    // Success means a non-null result with at least one item, which ends the loop.
                    if (tempExtractResult != null && (tempExtractResult.items?.size ?: 0) > 0) {
                        // tiktok items extracted by another source get the audio options of the tiktok extractor
                        if (itemWebSource == Site.TIKTOK.webSource
                            && extractingPlatform.getAlternateSource() != Site.TIKTOK.webSource
                        ) {
                            val audioCount = extractResult?.items
                                ?.count { it.format == MediaKind.AUDIO.format } ?: 0
                            if (audioCount < 1) {
                                val tikTokResult = TikTokExtractor().getMedia(urlItem, false)
                                ensureActive()
                                if (tikTokResult.items.size > 0) {
                                    extractResult?.merge(tikTokResult, true)
                                }
                            }
                        }

                        // Tells the dialog controller which source produced the options.
                        downloadDialogController?.webSource = extractingPlatform.getDefaultSource()

                        val eventNameExtract =
                            "extractSuc_" + extractingPlatform.getAlternateSource().code

                        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics
                            .logEvent(eventNameExtract, null)

                        break
                    }

                    // A login requirement stops the loop only for Instagram and Facebook sources;
                    // for others the next source is tried.
                    if (arrayOf(
                            Site.INSTAGRAM.webSource.code,
                            Site.FACEBOOK.webSource.code
                        ).contains(extractingPlatform.getDefaultSource().code)
                        && extractResult?.requiresLogin == true
                    ) {
                        loginRequired = true
                        break
                    }

                    // Each failed source is logged with the page URL before the loop moves on.
                    val eventNameFail = "extractFail_" + extractingPlatform.getAlternateSource().code
                    val failBundle = Bundle()
                    failBundle.putString("item_url", urlItem.pageUrl)
                    FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics
                        .logEvent(eventNameFail, failBundle)
                }
            }

            // Checked again so a run cancelled after the loop posts nothing; a null activity also
            // skips the post.
            ensureActive()
            activity?.runOnUiThread(
                ShowLoginDialogRunnable(
                    Ref.BooleanRef().also { it.element = loginRequired },
                    Ref.ObjectRef<WebSource>().also { it.element = itemWebSource },
                    this@DownloadFragment
                )
            )

            // The success event is logged only when the final result holds at least one item.
            if (extractResult != null && extractResult!!.items.size >= 1) {
                FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics
                    .logEvent("extractDownloadOptionsSuccess", null)
                return
            }

            val bundle = Bundle()
            bundle.putString("item_url", pageUrl)
            FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics
                .logEvent("extractDownloadOptionsFail", bundle)
        } catch (ce: CancellationException) {
            Timber.d(ce)
            FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics
                .logEvent("extractDOCancellationException", null)
        } catch (ex: Exception) {
            Timber.d(ex)
            val bundle = Bundle()
            bundle.putString("item_url", pageUrl)
            FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics
                .logEvent("extractDownloadOptionsException", bundle)
        }
    }

    /**
     * Status changes become DownloadEvent, progress becomes DownloadProgressEvent, and a resume
     * becomes DownloadStartEvent, which makes the fragment reload its whole list.
     */
    class DownloadEventListener : DownloadQueueEventListener() {
        override fun onStatusChanged(fileEntity: FileEntity, status: DownloadStatus) {
            EventBus.getDefault().post(DownloadEvent(fileEntity, status))
        }

        /**
         * The progress argument is not forwarded; progress is read from the entity itself.
         */
        override fun onProgressUpdated(fileEntity: FileEntity, progress: Int) {
            EventBus.getDefault().post(DownloadProgressEvent(fileEntity, fileEntity.progress))
        }

        override fun onResumed(fileEntity: FileEntity) {
            EventBus.getDefault().post(DownloadStartEvent(fileEntity))
        }
    }

    /**
     * Used for the YouTube dialog's OK button; the dialog closes without any work here.
     */
    class DialogDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }
}
