/*
 * Reacts to taps in the download options list. A tap on an option passes through checks in order:
 * a media result must exist, the network must be connected and storage permissions must be
 * granted. Non-premium users then pass the download quota and ad step kept in AppConfig. Only
 * after that does it build a file name and path, insert or reset the matching FileEntity row, and
 * hand it to DownloadQueue on the presenter's coroutine scope, switching to the main dispatcher
 * for toasts and dismissing. A tap on play instead opens PlayVideoActivity to stream the option's
 * URL.
 */
package app.ui.dialog

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.binding.WatchAdDialogBinding
import app.data.entity.FileEntity
import app.download.DownloadQueue
import app.downloader.model.DownloadStatus
import app.downloader.model.MediaFormat
import app.downloader.model.MediaItem
import app.downloads.list.DownloadOptionsAdapter
import app.files.FirebaseAnalyticsLogger
import app.ui.handlers.WatchAdCountdownTimer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File
import java.util.Date
import java.util.Locale
import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.data.AppDatabase
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.PlayVideoActivity

/**
 * Handles clicks on download options: starts a download or plays the option's video.
 */
class DownloadOptionClickHandler(private val presenter: DownloadDialogController) : DownloadOptionsAdapter.DownloadOptionListener {

    /**
     * Each early return below leaves the dialog open and unchanged; only a tap that clears every
     * check reaches the coroutine that creates or reuses the database row and resumes the
     * download.
     */
    override fun onItemClick(
            downloadOption: MediaItem,
            position: Int
    ) {
        // Logged before any check, so every tap is counted, including taps that stop at the next
        // guard.
        FirebaseAnalyticsLogger.logEvent("clickDownloadOption")
        // Nothing to download without a media result
        if (presenter.getMediaResult() == null) {
            FirebaseAnalyticsLogger.logEvent("clickDownloadOptionDownloadDatasNull")
            return
        }
        // A null active network info means no active network and is treated like a network that is
        // present but not connected.
        val applicationContext = presenter.getActivity().applicationContext
        val connectivityManager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager
            .activeNetworkInfo
        val isConnected = networkInfo != null && networkInfo.isConnected
        if (!isConnected) {
            val message = presenter.getActivity()
                .getString(R.string.network_connection_error)
            Toast.makeText(presenter.getActivity().applicationContext, message, Toast.LENGTH_LONG)
                .show()
            return
        }
        val activity = presenter.getActivity()
        // Both read and write external storage must be granted; if either one is missing, both are
        // requested together.
        val isWriteStoragePermissionReady = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        val isReadStoragePermissionReady = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        if (!(isWriteStoragePermissionReady && isReadStoragePermissionReady)) {
            FirebaseAnalyticsLogger.logEvent("clickDownloadOptionRequestPermission")
            val fragment = presenter.getFragment()
            if (fragment != null) {
                // With a fragment, the permission result goes to the fragment's callback; without
                // one, the activity receives it. Both use request code 222, and this tap is
                // dropped after the request, so the user has to tap again once access is granted.
                fragment.requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), 222
                )
            } else {
                ActivityCompat.requestPermissions(
                    activity, arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), 222
                )
            }
            return
        }
        // appConfig is the same AppConfig object that the app.AppConfig calls below use; it is
        // read only for onDownloadQuotaExhausted and publicDirectory.
        val appConfig = app.AppConfig
        // Counted for every click that passed the network and permission checks, premium users
        // included; both branches of the count check below show the same interstitial.
        app.AppConfig.clickCount++
        val premiumLauncher = app.premium.PremiumLauncher
        // Premium users skip the whole quota and ad block and go straight to the download.
        if (!premiumLauncher.isPremium()) {
            // Top-up rule: when quotaRemaining falls below 1, it grows by quotaReward. For
            // example, 0 with a reward of 3 becomes 3.
            if (app.AppConfig.quotaRemaining < 1) {
                app.AppConfig.quotaRemaining += app.AppConfig.quotaReward
            }
            val quotaRemaining = app.AppConfig.quotaRemaining
            val quotaUsed = app.AppConfig.quotaUsed
            // Quota left is quotaRemaining minus quotaUsed. For example, 3 − 2 = 1 allows this
            // download and raises quotaUsed to 3, while 3 − 3 = 0 takes the else branch.
            if (quotaRemaining - quotaUsed > 0) {
                app.AppConfig.quotaUsed++
                val clickCount = app.AppConfig.clickCount
                // Show ad
                if (clickCount.rem(2) == 0 || clickCount == 1) {
                    app.AppConfig.adController?.showInterstitialAd(presenter.getActivity())
                } else {
                    app.AppConfig.adController?.showInterstitialAd(presenter.getActivity())
                }
            } else {
                // Reached when quotaRemaining minus quotaUsed is zero or less.
                FirebaseAnalyticsLogger.logEvent("DownloadQuotaFinished")
                var isWatchAdDialogShown = false
                // The watch-ad dialog appears only when ads are enabled, a controller exists and
                // its rewarded ad is already loaded; otherwise the fallback below runs and the
                // download still proceeds.
                if (app.AppConfig.adsEnabled && app.AppConfig.adController != null && app.AppConfig.adController!!.isRewardedAdLoaded()) {
                    isWatchAdDialogShown = true
                    FirebaseAnalyticsLogger.logEvent("showWatchAdInfoDialogEarnQuota")
                    val alertDialogBuilder = AlertDialog.Builder(presenter.getActivity())
                    val dialogBinding = WatchAdDialogBinding
                        .inflate(
                            LayoutInflater.from(
                                presenter.getActivity()
                            )
                        )
                    // The timer starts before the dialog is built, and the two button listeners
                    // and the dismiss listener all hold this same instance, so every close path
                    // can stop it.
                    val countDownTimer: CountDownTimer =
                        WatchAdCountdownTimer(dialogBinding, presenter.getActivity())
                            .start()
                    dialogBinding.descriptionText.text = presenter.getActivity().getString(
                        R.string.watch_ad_and_get_download_quota, app.AppConfig.quotaReward
                    )
                    // The Ref lets both listeners, which are created before the dialog exists,
                    // reach the dialog once element is assigned further down.
                    val dialogRef: Ref.ObjectRef<AlertDialog> = Ref.ObjectRef<AlertDialog>()
                    dialogBinding.watchAdButton.setOnClickListener(
                        CountdownRetryClickListener(
                            countDownTimer, presenter, dialogRef
                        )
                    )
                    dialogBinding.noButtonText.setOnClickListener(
                        CountdownDismissClickListener(
                            countDownTimer, dialogRef, presenter
                        )
                    )
                    alertDialogBuilder.setView(dialogBinding.root)
                    alertDialogBuilder.setTitle(
                        presenter.getActivity()
                            .getString(R.string.watch_ad_and_get_download_quota_title)
                    )
                    // element is assigned before show, so any listener that reads dialogRef
                    // afterwards finds the built dialog.
                    dialogRef.element = alertDialogBuilder.create()
                    // Back or a tap outside closes the dialog without a button: the countdown
                    // stops with it and clicks nothing.
                    dialogRef.element!!.setOnDismissListener { countDownTimer.cancel() }
                    dialogRef.element!!.show()
                }
                // Fallback when no rewarded ad was ready; the download then goes on below.
                if (!isWatchAdDialogShown) {
                    // Quota used up and no watch-ad dialog shown
                    appConfig.onDownloadQuotaExhausted()
                    app.AppConfig.adController?.showInterstitialAd(presenter.getActivity())
                }
                // The watch-ad dialog's reward asks for another click, so this one downloads nothing.
                if (isWatchAdDialogShown) return
            }
        }
        // Display progress
        presenter.showProgress()
        // Declared outside the coroutine but assigned only inside it.
        var fileName: String
        // Everything from here runs on the presenter's scope. Database and queue work happen here,
        // and each UI change is wrapped in withContext(Dispatchers.Main).
        presenter.getCoroutineScope().launch {
            try {

                // Db
                val db = AppDatabase.getInstance(presenter.getActivity().applicationContext)
                val fileDao = db.fileDao()
                // Prefix built from the web source code in lower case, plus the slug and an
                // underscore when a slug exists. For example, code "ABC" with slug "x1" gives
                // "abc_x1_", while code "ABC" with no slug gives "abc_". With no web source, the
                // prefix is empty.
                val fileCode = presenter.getWebSource()?.let {
                    it.code.lowercase(Locale.ENGLISH) + "_" + (if (presenter.getMediaResult()?.slug.isNullOrEmpty()) "" else presenter.getMediaResult()?.slug + "_")
                } ?: ""
                if (presenter.getMediaResult() == null) {
                    fileName = ""
                } else {
                    fileName = presenter.getMediaResult()!!.title + "_" + downloadOption.title
                    fileName = fileName.replace("ı", "i").replace("İ", "i")
                    val replaceSpecialChars = "[\\\\/:\"*?<>|#.!@#\$%^&*()+¡™£¢∞§¶•ªº–≠\"',=~`]+"
                    fileName = fileName.replace(replaceSpecialChars.toRegex(), " ")
                    // Second pass keeps only ASCII letters, digits, dot and hyphen; every other
                    // character becomes a space, and the next step collapses runs of spaces.
                    fileName = fileName.replace("[^a-zA-Z0-9\\.\\-]".toRegex(), " ")
                    // Collapse whitespace
                    fileName = fileName.replace("\\s+".toRegex(), " ")
                    // Leaves 30 characters of filenameMaxLength for the prefix and the
                    // underscore-timestamp suffix. For example, with a limit of 100, a
                    // 90-character name is cut to 70 and trimmed.
                    fileName = if ((fileName.length > (app.AppConfig.filenameMaxLength - 30))) fileName.substring(
                        0,
                        app.AppConfig.filenameMaxLength - 30
                    ).trim()
                    else fileName.trim()
                }

                // unique name
                fileName = if (fileCode.isEmpty()) fileName + "_" + Date().time
                else fileCode + fileName + "_" + Date().time
                // Final cut to filenameMaxLength. For example, "abc_x1_" + "My video 720p" + "_" +
                // current milliseconds stays whole under a limit of 100; because the timestamp
                // sits at the end, it is the first part lost when the cut applies.
                fileName =
                    if ((fileName.length > app.AppConfig.filenameMaxLength)) fileName.substring(0, app.AppConfig.filenameMaxLength).trim()
                    else fileName.trim()

                // Download file abstract path
                var filepath =
                    appConfig.publicDirectory(presenter.getActivity().applicationContext, downloadOption.format.code) + File.separator + fileName + "." + downloadOption.extension

                // Original name
                if (!presenter.getMediaResult()?.title.isNullOrEmpty()) presenter.getMediaResult()?.title?.let { fileName = it }
                // Check existence reset status
                var downloadFile = fileDao.findByPath(filepath)
                // The row is looked up by the full path, which includes the timestamp. With no
                // match a new row is inserted; otherwise the existing row is reused. fileName now
                // holds the media title when that title is non-empty, so the title, not the
                // sanitized name, is what gets stored.
                if (downloadFile == null) {
                    // Db
                    downloadFile = FileEntity(
                        status = DownloadStatus.WAITING.code,
                        mimeType = try {
                            // Guesses the MIME type from the path's extension; a null result or a
                            // thrown exception is stored as an empty string.
                            java.net.URLConnection.guessContentTypeFromName(filepath) ?: ""
                        } catch (_: Exception) {
                            ""
                        },
                        deleted = false,
                        createdAt = Date(),
                        filePath = filepath,
                        fileName = fileName,
                        description = "",
                        title = presenter.getMediaResult()!!.id,
                        website = presenter.getWebSource()?.code ?: "",
                        url = downloadOption.url,
                        pageUrl = presenter.getMediaResult()!!.pageUrl,
                        thumbnail = if (downloadOption.thumbnail.isNullOrEmpty()) presenter.getMediaResult()!!.thumbnail ?: "" else downloadOption.thumbnail!!,
                        quality = presenter.getMediaResult()!!.duration,
                        headers = downloadOption.headers?.toString(),
                        uid = java.util.UUID.randomUUID().toString(),
                        mediaType = downloadOption.format.code,
                        metadata = downloadOption.resolution
                    )

                    // Db id
                    downloadFile.id = fileDao.insert(downloadFile)
                } else {
                    // Reset status
                    downloadFile.status = DownloadStatus.WAITING.code
                    // The reset path sets status, type, timestamps and URLs but leaves id, uid,
                    // fileName, website, mediaType and metadata as stored. It takes the thumbnail
                    // only from the media result, and sets size to -1.
                    downloadFile.mimeType = try {
                        java.net.URLConnection.guessContentTypeFromName(filepath) ?: ""
                    } catch (_: Exception) {
                        ""
                    }
                    downloadFile.createdAt = Date()
                    downloadFile.title = presenter.getMediaResult()!!.id
                    downloadFile.url = downloadOption.url
                    downloadFile.pageUrl = presenter.getMediaResult()!!.pageUrl
                    downloadFile.thumbnail = presenter.getMediaResult()!!.thumbnail ?: ""
                    downloadFile.quality = presenter.getMediaResult()!!.duration
                    downloadFile.headers = downloadOption.headers?.toString()
                    downloadFile.size = -1
                }

                // Queue the download
                val enqueued = DownloadQueue.enqueue(downloadFile, true)
                // Already queued: go on only if that download has failed
                if (!enqueued) {
                    // When enqueue returns false, the queued entry with the same path is looked
                    // up; only a FAILED entry lets the flow go on to the start toast and resume
                    // below.
                    val ongoingDownloadFile = DownloadQueue.findByPath(downloadFile.filePath)
                    if (ongoingDownloadFile == null || ongoingDownloadFile.status != DownloadStatus.FAILED.code) {
                        FirebaseAnalyticsLogger.logEvent("downloadStartAlreadyError")
                        withContext(Dispatchers.Main) {
                            // The toast and the return to the options list happen only while the
                            // fragment is visible, so a closed dialog shows no message.
                            if (presenter.getFragment() != null && presenter.getFragment()!!.isVisible) {
                                Toast.makeText(
                                    presenter.getActivity().applicationContext,
                                    presenter.getActivity().getString(R.string.already_downloading_error),
                                    Toast.LENGTH_SHORT
                                ).show()
                                presenter.showOptions(presenter.getMediaResult())
                            }
                        }
                        return@launch
                    }
                }
                // Reached on a fresh enqueue or on a retry of a FAILED entry; the dialog is
                // dismissed only when its fragment is visible.
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        presenter.getActivity().applicationContext,
                        presenter.getActivity().getString(R.string.download_started),
                        Toast.LENGTH_SHORT
                    ).show()
                    if (presenter.getFragment() != null && presenter.getFragment()!!
                            .isVisible
                    ) {
                        presenter.dismissDialog()
                    }
                }

                // Analytics logger
                FirebaseAnalyticsLogger.logEvent("downloadStart")
                // Any exception from building the per-format event name is swallowed, so it cannot
                // skip the resume call below.
                try {
                    // nonfatal error
                    FirebaseAnalyticsLogger.logEvent("downloadStart_" + MediaFormat.fromCode(downloadFile.mediaType).label)
                } catch (ignored: Exception) {
                }
                // resume receives the application context, the entity carrying its database id,
                // and the presenter's listener.
                DownloadQueue.resume(
                    presenter.getActivity().applicationContext,
                    downloadFile,
                    presenter.getListener()
                )
            } catch (e: Exception) {
                // Any exception from the database or queue steps above lands here: it is logged,
                // then the options list is shown again if the fragment is visible.
                Timber.d(e)
                withContext(Dispatchers.Main) {
                    if (presenter.getFragment() != null && presenter.getFragment()!!.isVisible) {
                        Toast.makeText(
                            presenter.getActivity().applicationContext,
                            presenter.getActivity().getString(R.string.unknown_error),
                            Toast.LENGTH_SHORT
                        ).show()
                        presenter.showOptions(presenter.getMediaResult())
                    }
                }
            }
        }
    }

    /**
     * Streams without downloading. It needs no network, permission or quota checks and does
     * nothing when no media result is present.
     */
    override fun onPlayClick(
            downloadOption: MediaItem,
            position: Int
    ) {
        // Stream
        if (presenter.getMediaResult() != null) {
            // The extras carry the media result's title and thumbnail together with this option's
            // own URL, with "type" fixed to "url".
            val intent = Intent(presenter.getActivity(), PlayVideoActivity::class.java)
            intent.putExtra("title", presenter.getMediaResult()!!.title)
            intent.putExtra("type", "url")
            // Pass image url
            intent.putExtra("image_url", presenter.getMediaResult()!!.thumbnail)
            intent.putExtra("url", downloadOption.url)
            presenter.getActivity().startActivity(intent)
        }
    }
}
