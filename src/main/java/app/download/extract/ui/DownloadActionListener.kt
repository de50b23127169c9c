/*
 * Handles the actions of the download list rows shown in a DownloadFragment. Cancel and resume
 * launch their suspend tasks on the fragment's ioScope, while pause only adds the id to
 * DownloadHelper.pausedIds. Each of these three also shows an interstitial ad. The copy actions
 * put the url or the title on the clipboard and show a toast. The open action sends a view intent,
 * and a row click opens the saved file or plays the url. Each handler logs its own analytics
 * event.
 */
package app.download.extract.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.AppConfig
import app.data.entity.FileEntity
import app.download.DownloadHelper
import app.downloader.model.DownloadStatus
import app.downloads.list.DownloadListAdapter
import app.files.FileActions
import app.files.FirebaseAnalyticsLogger
import kotlinx.coroutines.launch
import timber.log.Timber
import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.PlayVideoActivity

/**
 * The fragment supplies ioScope, binding and its activity. requireActivity throws
 * IllegalStateException if the fragment is not attached when an action arrives.
 */
class DownloadActionListener(val fragment: DownloadFragment) : DownloadListAdapter.DownloadActionListener {

    override fun onCancelDownload(fileEntity: FileEntity, position: Int) {
        // The cancel is launched and not awaited, so the ad and the analytics event below run
        // right away, before the cancel has finished.
        fragment.ioScope.launch {
            cancelDownloadTask(fragment, fileEntity)
        }
        AppConfig.adController?.showInterstitialAd(fragment.requireActivity())
        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickCancelDownload", null)
    }

    override fun onCopyLink(fileEntity: FileEntity, position: Int) {
        val clipboard = fragment.requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip holds fileEntity.url, while onCopyText below copies the title.
        val clip = ClipData.newPlainText("simpletext", fileEntity.url)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(fragment.activity?.applicationContext, fragment.getString(R.string.copied), Toast.LENGTH_SHORT)
            .show()
        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadingItemCopyLink", null)
    }

    override fun onPauseDownload(fileEntity: FileEntity, position: Int) {
        // A paused download is recognised by its id in the pause list
        if (!DownloadHelper.pausedIds.contains(fileEntity.id)) {
            synchronized(DownloadHelper.pausedIds) {
                DownloadHelper.pausedIds.add(fileEntity.id)
            }
        }
        AppConfig.adController?.showInterstitialAd(fragment.requireActivity())
        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickPauseDownload", null)
    }

    override fun onResumeDownload(fileEntity: FileEntity, position: Int) {
        // As with cancel, the resume is only launched, so the ad shows without waiting for the
        // queue to restart the download.
        fragment.ioScope.launch {
            resumeDownloadTask(fragment, fileEntity)
        }
        AppConfig.adController?.showInterstitialAd(fragment.requireActivity())
        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickResumeDownload", null)
    }

    /**
     * Reuses the normal search flow: the url goes into the search input and the first button is
     * clicked as if by the user. Any exception is logged and the action stops there.
     */
    override fun onDownloadAgain(fileEntity: FileEntity, position: Int) {
        try {
            FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickDownloadingItemDownloadAgain", null)
            val currentUrl = fileEntity.pageUrl

            // Both currentUrl and the input text get pageUrl, not the media url, before the click.
            fragment.currentUrl = currentUrl
            fragment.binding.searchInput.setText(currentUrl)
            // performClick calls the button's click listener at once on the calling thread, so the
            // normal extract flow starts from here.
            fragment.binding.extractButton.performClick()
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * The intent opens fileEntity.url in any app that handles ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK
     * is needed because startActivity is called on the application context, not on an activity.
     */
    override fun onOpenInTwitter(fileEntity: FileEntity, position: Int) {
        val url: String = fileEntity.url
        val context = fragment.requireActivity().applicationContext
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse(url)
        context.startActivity(intent)

        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("openPageUrlInBrowser", null)
    }

    override fun onCopyText(fileEntity: FileEntity, position: Int) {
        val clipboard = fragment.requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Same as copying the link, except the clip holds the title instead of the url.
        val clip = ClipData.newPlainText("simpletext", fileEntity.title)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(fragment.activity?.applicationContext, fragment.getString(R.string.copied), Toast.LENGTH_SHORT)
            .show()
        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadingItemCopyText", null)
    }

    override fun onItemClick(fileEntity: FileEntity, position: Int) {
        // Finished downloads open the saved file. Other playable items stream url in
        // PlayVideoActivity. Anything else opens nothing, but the click event below is still
        // logged.
        if (fileEntity.status == DownloadStatus.DOWNLOADED.code) {
            FileActions.openFileEntity(fileEntity, fragment.activity, "DownloadQueue")
        } else if (fileEntity.isPlayable()) {
            // The player gets the title, the thumbnail url and the stream url, with the type extra
            // set to the string "url".
            val i = Intent(fragment.activity, PlayVideoActivity::class.java)

            i.putExtra("title", fileEntity.title)
            i.putExtra("type", "url")
            i.putExtra("image_url", fileEntity.thumbnail)
            i.putExtra("url", fileEntity.url)

            fragment.startActivity(i)

            FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("playVideoByUrlFromDownloading", null)
        }

        // This event is logged for every click, whichever branch above ran.
        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickPlayFromDownloading", null)
    }
}
