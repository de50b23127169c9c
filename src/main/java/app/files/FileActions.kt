/*
 * Gathers the app's file and link helpers in one stateless object. It deletes or opens a stored
 * FileEntity, classifies a pasted URL by platform, maps a site code to an extractor, and maps a
 * MediaFormat to drawable resources. Storage work splits on API level and on FileEntity.location.
 * Plain files use java.io.File paths and FileProvider URIs, and every other row uses a MediaStore
 * content URI built from mediaStoreId. Opening files and showing the feedback form also log
 * analytics events, and the delete, open and feedback paths need an Activity to launch intents or
 * dialogs.
 */
package app.files

import android.annotation.SuppressLint
import android.app.Activity
import android.app.RecoverableSecurityException
import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.webkit.URLUtil
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import app.AppConfig
import app.binding.EditTextDialogBinding
import app.data.entity.FileEntity
import app.downloader.model.MediaFormat
import app.downloader.model.MediaKind
import app.downloader.model.MediaStoreInfos
import app.downloader.model.Platform
import app.downloader.model.Site
import app.downloader.model.WebSource
import app.extractors.FacebookFvidParser
import app.extractors.FacebookVideoParser
import app.extractors.InstaPhotoDownloaderExtractor
import app.extractors.InstaSaveExtractor
import app.extractors.InstagramExtractor
import app.extractors.InstagramExtractor2
import app.extractors.MediaPageSource
import app.extractors.PinterestExtractor
import app.extractors.PinterestExtractor2
import app.extractors.PinterestExtractor3
import app.extractors.SaveTtccSource
import app.extractors.SnapTikSource
import app.extractors.TikTokExtractor
import app.extractors.TikTokParser
import app.extractors.TikTokResolver
import app.extractors.TwDownDownloader
import app.extractors.TwitterExtractor
import app.extractors.TwitterMediaResolver
import app.extractors.VideoLinkFetcher
import java.io.File
import java.util.Locale
import timber.log.Timber
import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.PlayVideoActivity

public object FileActions {
        /**
         * Deletes the storage behind a FileEntity. It returns false only when a
         * RecoverableSecurityException was caught and the consent prompt was launched. Every other
         * outcome returns true, including a caught exception or a file that did not exist. The
         * InlinedApi suppression covers MediaStore.Downloads, which is referenced only under an
         * SDK check.
         */
        @SuppressLint("InlinedApi")
        public fun deleteFileEntity(activity: Activity, fileEntity: FileEntity): Boolean {
            // Rows whose location is 1 are plain files and are deleted through java.io.File. Every
            // other row on Q and later is removed through MediaStore by its id.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && fileEntity.location != 1) {
                try {
                    val mediaType = fileEntity.mediaType
                    val mediaId = fileEntity.mediaStoreId
                    // Picks the collection from mediaType. IMAGE and GIF both map to the Images
                    // table, and any unlisted code falls back to Downloads. For example, a VIDEO
                    // row with mediaStoreId 42 becomes the Video external URI with /42 appended.
                    val uriExternal = when (mediaType) {
                        MediaKind.IMAGE.format.code -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        MediaKind.GIF.format.code -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        MediaKind.VIDEO.format.code -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        MediaKind.AUDIO.format.code -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        else -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI
                            } else null
                        }
                    }
                    val uri = uriExternal?.let { externalUri ->
                        ContentUris.withAppendedId(externalUri, mediaId)
                    }

                    // The selection repeats the id already appended to the URI, so at most that
                    // one row is matched. The row count returned by delete is not used.
                    uri?.let { contentItemUri ->
                        activity.contentResolver?.delete(
                            contentItemUri,
                            MediaStore.Images.ImageColumns._ID + " = ?", arrayOf(fileEntity.mediaStoreId.toString()))
                    }
                } catch (e: SecurityException) {
                    // Only the recoverable subtype carries a user action. A plain
                    // SecurityException falls through to the true result below.
                    val recoverableException =
                        if (e is RecoverableSecurityException) e
                        else null

                    // Signal to the activity that it needs to request permission.
                    recoverableException?.let {
                        val intentSender: IntentSender =
                            recoverableException.userAction.actionIntent.intentSender
                        // Launches the system consent prompt, and the activity receives its
                        // outcome in its result callback under request code 224. The row has not
                        // been deleted when this method returns false.
                        activity.startIntentSenderForResult(
                            intentSender, 224,
                            null, 0, 0, 0, null)
                        return false
                    }


                } catch(e: Exception) {
                    e.printStackTrace()
                }


                true
            }
            else {
                val file = fileEntity.filePath
                try {
                    // File.delete reports failure by returning false rather than throwing, and
                    // that result is ignored, so a missing file still yields true.
                    File(file).delete()
                } catch (e: java.lang.Exception) {
                    Timber.d(e)
                }
                true
            }
        }

        /**
         * Returns the Platform-level source for a link. When the app is currently set to the
         * ALL_DOWNLOADER source, every URL maps to it without inspection.
         */
        public fun detectSourceSite(url: String): WebSource? {
            if (AppConfig.currentWebSource == Platform.ALL_DOWNLOADER.webSource)
                return Platform.ALL_DOWNLOADER.webSource

            val detectedSource = detectWebSource(url)
            // Only http(s) links are matched against the known hosts
            val isWebUrl = URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)
            return when {
                isWebUrl && url.contains("twitter.com") -> Platform.TWITTER.webSource
                isWebUrl && url.contains("instagram.com") -> Platform.INSTAGRAM.webSource
                isWebUrl && (url.contains("pinterest.com") || url.contains("pin.it")) -> Platform.PINTEREST.webSource
                isWebUrl && url.contains("tiktok.com") -> Platform.TIKTOK.webSource
                isWebUrl && (url.contains("facebook.com") || url.contains("fb.watch")) -> Platform.FACEBOOK.webSource
                detectedSource != null -> Platform.ALL_DOWNLOADER.webSource
                else -> null
            }
        }



        /**
         * Builds a new extractor instance on every call. The input is trimmed and uppercased with
         * Locale.ENGLISH before each comparison, so " code " and "CODE" resolve alike whatever the
         * device locale. The first Site whose code equals the result wins, and an unknown name
         * returns null.
         */
        public fun createDownloader(sourceName: String): MediaPageSource? {
            return when {
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.TWITTER.webSource.code -> TwitterMediaResolver()
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.TWDOWN.webSource.code -> TwDownDownloader()
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.TIKTOK.webSource.code -> TikTokExtractor()
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.SNAPTIK.webSource.code -> SnapTikSource()
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.MUSICALLYDOWN.webSource.code -> TikTokResolver()
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.TTDOWNLOADER.webSource.code -> TikTokParser()
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.TIKMATE.webSource.code -> VideoLinkFetcher()
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.SAVETTCC.webSource.code -> SaveTtccSource()
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.PINTEREST.webSource.code -> PinterestExtractor3()
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.INSTAGRAM.webSource.code -> InstagramExtractor2()
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.FACEBOOK.webSource.code -> FacebookVideoParser()
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.BOTDOWNLOADER_PINTEREST.webSource.code -> PinterestExtractor()
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.PINT_EXPERTSTOOL.webSource.code -> PinterestExtractor2()
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.BOTDOWNLOADER_TWITTER.webSource.code -> TwitterExtractor()
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.BOTDOWNLOADER_INSTAGRAM.webSource.code -> InstagramExtractor()
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.GETFVID_FACEBOOK.webSource.code -> FacebookFvidParser()
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.INSTASAVE_INSTAGRAM.webSource.code -> InstaSaveExtractor()
                sourceName.trim().uppercase(Locale.ENGLISH) == Site.INSTAPHOTODOWNLOADER.webSource.code -> InstaPhotoDownloaderExtractor()
                else -> null
            }
        }

        /**
         * Chooses a list icon. isVideo and isAudio are checked before the exact code comparisons,
         * so a format they accept gets the video or audio icon whatever its code. Any format not
         * covered falls back to the unknown icon.
         */
        public fun getFileIconRes(mediaFormat: MediaFormat): Int {
            return when {
                mediaFormat.isVideo() -> R.drawable.ic_file_type_video
                mediaFormat.isAudio() -> R.drawable.ic_file_type_audio
                mediaFormat.code == MediaKind.IMAGE.format.code -> R.drawable.ic_file_type_image
                mediaFormat.code == MediaKind.DOCUMENT.format.code -> R.drawable.ic_file_type_document
                mediaFormat.code == MediaKind.ARCHIVE.format.code -> R.drawable.ic_file_type_archive
                mediaFormat.code == MediaKind.APPLICATION.format.code -> R.drawable.ic_file_type_apk
                else -> R.drawable.ic_file_type_unknown
            }
        }

        /**
         * Looks up the cookie of the stored Instagram account in two steps: first the username,
         * then a key built from it. For example, username user1 reads insta_account_cookie_user1.
         * Returns an empty string when no username is stored or no cookie exists for it.
         */
        public fun getInstaAccountCookie(): String {
            val instaAccountName = prefs.getString("insta_account_username", null)
            return if (instaAccountName != null)
                prefs.getString("insta_account_cookie_" +
                        instaAccountName, "") ?: ""
            else ""
        }

        /**
         * Same mapping as getFileIconRes, except that audio formats get a dedicated preview
         * drawable.
         */
        public fun getFilePreviewRes(mediaFormat: MediaFormat): Int {
            return when {
                mediaFormat.isVideo() -> R.drawable.ic_file_type_video
                mediaFormat.isAudio() -> R.drawable.ic_audio_file_preview
                mediaFormat.code == MediaKind.IMAGE.format.code -> R.drawable.ic_file_type_image
                mediaFormat.code == MediaKind.DOCUMENT.format.code -> R.drawable.ic_file_type_document
                mediaFormat.code == MediaKind.ARCHIVE.format.code -> R.drawable.ic_file_type_archive
                mediaFormat.code == MediaKind.APPLICATION.format.code -> R.drawable.ic_file_type_apk
                else -> R.drawable.ic_file_type_unknown
            }
        }

        /**
         * Opens a stored file with the in-app player or an external viewer, after checking that it
         * still exists. A null activity makes this a no-op. Each of the three branches below sets
         * uri, exist and whether videos use the in-app player.
         */
        @SuppressLint("InlinedApi")
        public fun openFileEntity(
            fileEntity: FileEntity,
            activity: Activity?,
            analyticSuffix: String) {

            if (activity == null) return
            val uri: Uri?
            val exist: Boolean
            var openInAppPlayer = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                exist = File(fileEntity.filePath).exists()
                uri = if (fileEntity.isVideo)
                    Uri.fromFile(File(fileEntity.filePath))
                else FileProvider.getUriForFile(
                    activity.applicationContext,
                    activity.packageName + ".provider",
                    File(fileEntity.filePath)
                )

            } else if (fileEntity.location == 1) {
                val showedFile = File(fileEntity.filePath)
                exist = showedFile.exists()
                uri = if (fileEntity.isVideo)
                    Uri.fromFile(showedFile)
                else FileProvider.getUriForFile(
                    activity.applicationContext,
                    activity.packageName + ".provider",
                    File(fileEntity.filePath)
                )
                // Files with location 1 are outside MediaStore, so their videos must also use the
                // in-app player.
                openInAppPlayer = true
            } else {
                // MediaStore-backed rows are checked by looking up their content URI. A null URI
                // or a null lookup result leaves exist false. openInAppPlayer stays false here, so
                // videos in this branch go to an external app.
                uri =
                    getContentUriWithId(fileEntity.mediaType, fileEntity.mediaStoreId)
                val showedMediaInfo: MediaStoreInfos? = uri
                    ?.let {
                        getMediaInfoByUri(activity.applicationContext, it)
                    }
                exist = showedMediaInfo != null
            }

            // A missing file only shows a toast: nothing is launched and no event is logged.
            if (!exist) {
                Toast.makeText(
                    activity.applicationContext,
                    activity.getString(R.string.file_not_exists_error),
                    Toast.LENGTH_SHORT
                ).show()
            }
            else {
                try {
                    if (fileEntity.isVideo) {
                        // openInAppPlayer is true in both file-path branches, so only
                        // MediaStore-backed videos on Q and later reach the external ACTION_VIEW
                        // intent.
                        if (openInAppPlayer) {
                            // The player receives the raw file path and display data as extras
                            // rather than the Uri built above.
                            val i = Intent(activity, PlayVideoActivity::class.java)
                            i.putExtra("title", fileEntity.title)
                            i.putExtra("type", "file")
                            i.putExtra("image_url", fileEntity.thumbnail)
                            i.putExtra("file_path", fileEntity.filePath)
                            activity.startActivity(i)
                        } else {
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            activity.startActivity(intent)
                        }
                        // The event name is the action plus analyticSuffix. For example, "X"
                        // gives "playVideoX".
                        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("playVideo${analyticSuffix}", null)
                    } else if (fileEntity.isImage) {
                        // Images, audio and every other type open through ACTION_VIEW with a read
                        // grant and differ only in the analytics event name. Audio is recognised
                        // by its media type code, not by a flag.
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        activity.startActivity(intent)
                        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("viewImage${analyticSuffix}", null)
                    }
                    else if (fileEntity.mediaType == MediaKind.AUDIO.format.code) {
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        activity.startActivity(intent)
                        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("playAudio${analyticSuffix}", null)
                    } else {
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        activity.startActivity(intent)
                        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("viewDocument${analyticSuffix}", null)
                    }
                } catch (ignored: ActivityNotFoundException) {
                    // No installed app handles the intent for this Uri, so the user is told. Any
                    // other failure is only logged.
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.no_apps_can_perform_this_action),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                } catch (e: Exception) {
                    Timber.d(e)
                }
            }
        }

        /**
         * Shows a feedback form that reuses the edit-text dialog layout. The activity must be an
         * AppCompatActivity, or the cast throws ClassCastException.
         */
        public fun showFeedbackDialog(activity: Activity) {
            val builder = AlertDialog.Builder(activity as AppCompatActivity)
            builder.setTitle(activity.getString(R.string.feedback))
            val layout = EditTextDialogBinding
                    .inflate((activity)
                        .layoutInflater)

            // Shows the description and hides the default field in favour of editTextLarge, which
            // is the only input handed to the listeners.
            layout.descriptionText.visibility = View.VISIBLE
            layout.editText.visibility = View.GONE

            val editText = layout.editTextLarge
            editText.hint = activity.getString(R.string.feedback_dialog_input_hint)
            editText.visibility = View.VISIBLE

            builder.setView(layout.root)

            // One listener instance serves both buttons, so any difference between Send and Cancel
            // rests on the button id it receives.
            val listener = FeedbackSendClickListener(editText, activity)
            builder.setPositiveButton(activity.getString(R.string.send), listener)
            builder.setNegativeButton(activity.getString(R.string.cancel), listener)
            val dialog = builder.create()
            // The show listener gets the same field and runs once the dialog is displayed.
            dialog.setOnShowListener(FeedbackShowListener(editText))

            dialog.show()
            // The event is logged right after show, whether or not feedback is later sent.
            FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("showedFeedbackForm", null)
        }

        public fun detectWebSource(url: String): WebSource? {
            // Only http(s) links are matched against the known hosts
            val isWebUrl = URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)
            return when {
                isWebUrl && url.contains("twitter.com") -> Site.TWITTER.webSource
                isWebUrl && url.contains("instagram.com") -> Site.INSTAGRAM.webSource
                isWebUrl && (url.contains("pinterest.com") || url.contains("pin.it")) -> Site.PINTEREST.webSource
                isWebUrl && url.contains("tiktok.com") -> Site.TIKTOK.webSource
                isWebUrl && (url.contains("facebook.com") || url.contains("fb.watch")) -> Site.FACEBOOK.webSource
                else -> null
            }
        }

        public fun isYoutubeUrl(url: String): Boolean {
            val uri = url.toUri()
            val host = uri.host ?: return false
            return host.contains("youtube.com")
                    || host.contains("youtu.be")
        }
}
