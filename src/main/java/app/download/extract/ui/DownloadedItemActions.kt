/*
 * Carries out the per-item actions of the downloaded-files list: open, copy the title, open the
 * source URL, move a file to or from private storage, download again, rename, delete, share and
 * show info. Each handler gets the FileEntity from the adapter and reaches everything else through
 * the owning fragment: its coroutine scope, fileDao, items list and adapter. Storage work splits
 * on Android Q: below Q, and for private files (location 1), files are handled by path; from Q on,
 * public files are reached through MediaStore content URIs built from mediaStoreId. Background
 * work switches to Dispatchers.Main before it touches the list or shows a toast. When an item
 * leaves the list, the same steps always run in order: remove it, update the empty view, reinsert
 * native ads, then notify the adapter.
 */
package app.download.extract.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.FileProvider
import app.AppConfig
import app.binding.EditTextDialogBinding
import app.data.entity.FileEntity
import app.download.DownloadEventListener
import app.download.DownloadQueue
import app.downloader.model.DownloadEvent
import app.downloader.model.DownloadProgressEvent
import app.downloader.model.DownloadStartEvent
import app.downloader.model.DownloadStatus
import app.downloader.model.ListRefreshEvent
import app.downloader.model.MediaStoreInfos
import app.downloader.model.MediaKind
import app.downloads.list.DownloadedItemAdapter
import app.files.FileActions
import app.files.FirebaseAnalyticsLogger
import app.files.MediaScanListener
import app.files.getContentUri
import app.files.getContentUriWithId
import app.files.getMediaInfoByPath
import app.files.getMediaInfoByUri
import app.downloader.model.Site
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat
import videodownloader.pinterest.video.download.pinterestdownloader.R

/**
 * Holds only the fragment and reads the activity, scope, dao and list from it at call time, so any
 * step that calls requireActivity throws if the fragment is no longer attached.
 */
internal class DownloadedItemActions(
    private val fragment: DownloadedItemsFragment
) : DownloadedItemAdapter.OnItemActionListener {

    override fun onItemClick(fileEntity: FileEntity, position: Int) {
        // Opening is handed to FileActions in full; this class keeps no state about the opened
        // item.
        FileActions.openFileEntity(fileEntity, fragment.requireActivity(), "")
    }

    override fun onCopyText(fileEntity: FileEntity, position: Int) {
        val activity = fragment.requireActivity()
        // The clipboard gets the entity's title, not its file path or URL.
        val text = fileEntity.title
        val clipboardManager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText("simpletext", text)
        clipboardManager.setPrimaryClip(clipData)
        Toast.makeText(fragment.activity?.applicationContext, fragment.getString(R.string.copied), Toast.LENGTH_SHORT).show()
        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadedItemCopyText", null)
    }

    override fun onOpenInTwitter(fileEntity: FileEntity, position: Int) {
        val url = fileEntity.url
        val context: Context = fragment.requireActivity().applicationContext
        // The entity's url goes to whatever app handles ACTION_VIEW for it. FLAG_ACTIVITY_NEW_TASK
        // is needed because the start goes through the application context, not an activity.
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        browserIntent.setData(Uri.parse(url))
        context.startActivity(browserIntent)
        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("openPageUrlInBrowser", null)
    }

    /**
     * Copies the file into the private directory for its media type and removes the public
     * original. It then saves the entity as private with location 1, the new path and mediaStoreId
     * -1. Any exception is caught, printed and logged as make_private_fail; in that case the
     * entity and the list are left unchanged.
     */
    override fun onMoveToPrivate(fileEntity: FileEntity, position: Int) {
        fragment.scope.launch {
            try {
                val context = fragment.requireActivity().applicationContext
                val privateDir: String = AppConfig.privateDirectory(context, fileEntity.mediaType)
                if (!File(privateDir).exists()) {
                    File(privateDir).mkdirs()
                }
                // The private copy keeps the same fileName, so an existing private file with that
                // name is overwritten.
                val filePath = File(privateDir, fileEntity.fileName).absolutePath
                var sourceExists = true
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val file = File(fileEntity.filePath)
                    sourceExists = file.exists()
                    if (sourceExists) {
                        // The copy finishes before the delete, so a failed copyTo throws into the
                        // outer catch with the original still in place. A failed delete is only
                        // logged, and the move still counts as done.
                        file.copyTo(File(filePath), overwrite = true)
                        try {
                            File(fileEntity.filePath).delete()
                        } catch (e: Exception) {
                            Timber.d(e)
                        }
                        // Scans the old, now deleted, public path so the media index can catch up
                        // with the removal.
                        MediaScannerConnection.scanFile(
                            context, arrayOf(file.absolutePath), null, MediaScanListener {})
                    }
                } else {
                    // From Q on, the source is the MediaStore row for this media type and
                    // mediaStoreId. It exists only if a media-info lookup on that URI returns a
                    // record.
                    val contentUri = getContentUriWithId(fileEntity.mediaType, fileEntity.mediaStoreId)
                    sourceExists = getMediaInfoByUri(context, contentUri) != null
                    if (sourceExists && contentUri != null) {
                        val file = File(filePath)
                        file.createNewFile()
                        // The new file is created first, then the whole stream is copied into it.
                        // The MediaStore row is deleted only after this copy returns.
                        fragment.requireActivity().contentResolver.openInputStream(contentUri)?.use { input -> FileOutputStream(file).use { output -> input.copyTo(output, DEFAULT_BUFFER_SIZE) } }
                        // Remove the original entry from the MediaStore
                        fragment.activity?.contentResolver?.delete(contentUri,
                            MediaStore.Images.Media._ID + " = ?",
                            arrayOf(fileEntity.mediaStoreId.toString())
                        )
                    }
                }
                // When the source is missing, only a toast is shown and the coroutine returns
                // before the entity is changed or saved.
                if (!sourceExists) {
                    withContext(Dispatchers.Main) {
                        val errorMessage = fragment.getString(R.string.file_not_exists_error)
                        Toast.makeText(fragment.requireActivity().applicationContext, errorMessage, Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }
                // location 1 marks the file as private. onRename, onShare and onUnlockFile then
                // use filePath for it, and mediaStoreId -1 records that the private copy has no
                // MediaStore row.
                fileEntity.location = 1
                fileEntity.filePath = filePath
                fileEntity.mediaStoreId = -1
                // The database row is updated on the scope's dispatcher before the switch to Main,
                // so the list changes only after the record is saved.
                fragment.fileDao.update(fileEntity)
                withContext(Dispatchers.Main) {
                    fragment.items.remove(fileEntity)
                    fragment.updateEmptyView()
                    // Native ads are placed again from the shrunken items list and the current
                    // selectedIndex, and only then does notifyDataSetChanged redraw.
                    fragment.adapter?.insertNativeAds(fragment.items, fragment.selectedIndex)
                    fragment.adapter?.notifyDataSetChanged()
                    val fileMovedString = fragment.getString(R.string.file_moved_to_private_folder)
                    Toast.makeText(fragment.activity?.applicationContext, fileMovedString, Toast.LENGTH_SHORT).show()
                }
                FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("make_private_success", null)
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("make_private_fail", null)
            }
        }
    }

    /**
     * The outer try covers only the analytics call and the launch. The coroutine body catches only
     * the header step, so later failures inside the coroutine are not handled here.
     */
    override fun onDownloadAgain(fileEntity: FileEntity, position: Int) {
        try {
            FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickDownloadItemDownloadAgain", null)
            fragment.scope.launch {
                try {
                    val sourceSite = FileActions.detectWebSource(fileEntity.url)
                    // For Instagram URLs with a stored account cookie, the cookie is written into
                    // the entity's JSON headers as "Cookie". If the headers are not valid JSON,
                    // JSONObject throws, the error is logged and the download goes ahead with the
                    // old headers.
                    if (sourceSite == Site.INSTAGRAM.webSource) {
                        val instagramAccountCookie = FileActions.getInstaAccountCookie()
                        if (instagramAccountCookie.isNotEmpty()) {
                            try {
                                val httpHeadersJsonObject = JSONObject(fileEntity.headers)
                                httpHeadersJsonObject.put("Cookie", instagramAccountCookie)
                                fileEntity.headers = httpHeadersJsonObject.toString()
                            } catch (e: Exception) {
                                Timber.d(e)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Timber.d(e)
                }
                val context = fragment.activity?.applicationContext

                // The entity is enqueued before its fields are reset. The returned flag decides
                // below whether to resume directly or check for a failed duplicate.
                val downloadStarted: Boolean = DownloadQueue.enqueue(fileEntity, true)

                val downloadManagerCallback = DownloadStatusPublisher()

                // The previously downloaded file is deleted before the re-download. The result of
                // this call is not checked.
                FileActions.deleteFileEntity(fragment.requireActivity(), fileEntity)
                // Resets the entity to a waiting state with no MediaStore row, no attempts and no
                // downloaded bytes, so it carries no progress from the earlier download.
                fileEntity.status = DownloadStatus.WAITING.code
                fileEntity.mediaStoreId = -1
                fileEntity.attempts = 0
                fileEntity.downloadedSize = 0
                withContext(Dispatchers.Main) {
                    fragment.items.remove(fileEntity)
                    fragment.updateEmptyView()
                    fragment.adapter?.insertNativeAds(fragment.items, fragment.selectedIndex)
                    fragment.adapter?.notifyDataSetChanged()
                }
                // A private file is downloaded again into the public folder
                if (fileEntity.location == 1) {
                    // The new path is the public directory for the media type plus the same
                    // fileName. The findByPath lookup below therefore uses this rewritten public
                    // path.
                    fileEntity.location = 0
                    fileEntity.filePath = AppConfig.publicDirectory(fragment.activity?.applicationContext, fileEntity.mediaType) + File.separator + fileEntity.fileName
                }
                // An accepted enqueue resumes at once. A refused one resumes only if the queue
                // already holds an entity at the same path in FAILED status. Any other case is
                // reported as already downloading.
                if (downloadStarted) {
                    FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadStart", null)
                    FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadAgainStart", null)
                    DownloadQueue.resume(fragment.requireActivity().applicationContext, fileEntity, downloadManagerCallback)
                } else {
                    val existingFileEntity: FileEntity? = DownloadQueue.findByPath(fileEntity.filePath)
                    if (existingFileEntity != null && existingFileEntity.status == DownloadStatus.FAILED.code) {
                        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadStart", null)
                        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadAgainStart", null)
                        DownloadQueue.resume(fragment.requireActivity().applicationContext, fileEntity, downloadManagerCallback)
                    } else {
                        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadStartAlreadyError", null)
                        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadAgainStartAlreadyError", null)
                        withContext(Dispatchers.Main) {
                            // The error toast shows only while the fragment is visible, so nothing
                            // appears once the user has left the screen.
                            if (fragment.isVisible) {
                                val error = fragment.requireActivity().getString(R.string.already_downloading_error)
                                Toast.makeText(fragment.activity?.applicationContext, error, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Checks that the file still exists, then opens a rename dialog. Below Q, or for private
     * files, the check and the rename target use a File. Otherwise they use the MediaStore URI
     * from mediaStoreId. Only one of file and contentUri is non-null when passed on.
     */
    override fun onRename(fileEntity: FileEntity, position: Int) {
        var file: File? = null
        var contentUri: Uri? = null
        val fileExists: Boolean
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || fileEntity.location == 1) {
            file = File(fileEntity.filePath)
            fileExists = file.exists()
        } else {
            contentUri = getContentUriWithId(fileEntity.mediaType, fileEntity.mediaStoreId)
            fileExists = getMediaInfoByUri(fragment.requireActivity().applicationContext, contentUri) != null
        }
        if (!fileExists) {
            val notExists: String = fragment.getString(R.string.file_not_exists_error)
            Toast.makeText(fragment.requireActivity().applicationContext, notExists, Toast.LENGTH_SHORT).show()
            return
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(fragment.activity as AppCompatActivity)
        builder.setTitle(fragment.getString(R.string.rename))
        val dialogBinding: EditTextDialogBinding = EditTextDialogBinding.inflate(fragment.getLayoutInflater())
        // Only the single-line editText is used, so the large field is hidden.
        dialogBinding.editTextLarge.setVisibility(View.GONE)
        val editText: AppCompatEditText = dialogBinding.editText
        val fileName: String = fileEntity.fileName
        // The extension comes from filePath, not fileName. For example, fileName "clip.mp4" with a
        // path ending in .mp4 puts "clip" in the field. A file with no extension has nothing
        // removed unless its name ends in a dot.
        val fileExtension = File(fileEntity.filePath).extension
        editText.setText(fileName.removeSuffix(".$fileExtension"))
        builder.setView(dialogBinding.root)
        // One listener serves both buttons and gets the extension apart from the edited base name,
        // along with the item position.
        val clickListener: RenameDialogClickListener = RenameDialogClickListener(editText, fragment, fileExtension,
            fileEntity, file, contentUri, position)
        builder.setPositiveButton(fragment.getString(R.string.yes), clickListener)
        builder.setNegativeButton(fragment.getString(R.string.no), clickListener)
        val dialog: AlertDialog = builder.create()
        val dialogShowListener: RenameDialogShowListener = RenameDialogShowListener(editText)
        dialog.setOnShowListener(dialogShowListener)
        dialog.show()
    }

    /**
     * Shows a confirmation dialog only. The deletion itself runs in DeleteConfirmListener, and
     * only for the positive button.
     */
    override fun onDelete(fileEntity: FileEntity, position: Int) {
        val activity = fragment.activity as AppCompatActivity
        val alertDialogBuilder: AlertDialog.Builder =
            AlertDialog.Builder(activity)
        val title: String = fragment.getString(R.string.are_you_sure)
        val message: String = fragment.getString(R.string.do_you_want_to_delete)
        val context: Context = activity.applicationContext
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(message)
        val deleteOnClickListener: DeleteConfirmListener =
            DeleteConfirmListener(fragment, fileEntity)
        alertDialogBuilder.setPositiveButton(context.getString(R.string.yes), deleteOnClickListener)
        alertDialogBuilder.setNegativeButton(context.getString(R.string.no), deleteOnClickListener)
        val alertDialog: AlertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    override fun onShare(fileEntity: FileEntity, position: Int) {
        val mediaType = fileEntity.mediaType
        var shareFileUri: Uri? = null
        // Private files, and every file below Q, are shared as FileProvider URIs under the
        // authority packageName + ".provider". A provider with that authority must be declared for
        // getUriForFile to succeed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || fileEntity.location == 1) {
            shareFileUri = FileProvider.getUriForFile(
                fragment.requireActivity().applicationContext,
                fragment.requireActivity().packageName + ".provider",
                File(fileEntity.filePath)
            )
        } else {
            var collectionUri: Uri? = null
            if (mediaType == MediaKind.IMAGE.format.code) {
                collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else if (mediaType == MediaKind.GIF.format.code) {
                collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else if (mediaType == MediaKind.VIDEO.format.code) {
                collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else if (mediaType == MediaKind.AUDIO.format.code) {
                collectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                collectionUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            }
            if (collectionUri != null) {
                shareFileUri = ContentUris.withAppendedId(collectionUri, fileEntity.mediaStoreId)
            }
        }

        var mimeType: String? = null
        if (fileEntity.isVideo) {
            mimeType = "video/*"
        } else if (fileEntity.isImage) {
            mimeType = "image/*"
        } else if (mediaType == MediaKind.AUDIO.format.code) {
            mimeType = "audio/*"
        } else {
            mimeType = "*/*"
        }

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = mimeType
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri)
        val chooser = Intent.createChooser(shareIntent, fragment.getString(R.string.share))
        // NEW_TASK lets the chooser start with the same flag handling used for other activity
        // starts from this class.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Files shared through the FileProvider (private files, and all files before Q) get a read
        // grant on the chooser.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || fileEntity.location == 1) {
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Started through the fragment, so this throws if the fragment is no longer attached.
        fragment.startActivity(chooser)
        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("shareFile", null)
    }

    /**
     * Reverses onMoveToPrivate and publishes the private file back to the public folder. The
     * entity is saved with location 0 and the new path only after the copy succeeds. Any exception
     * leaves the entity private and logs unlock_private_fail.
     */
    override fun onUnlockFile(fileEntity: FileEntity, position: Int) {
        fragment.scope.launch {
            try {
                val context = fragment.requireActivity().applicationContext
                // On Android Q and later the private file is deleted and the entity saved only once
                // its copy is written; else the unlock fails and the file stays private.
                var newPath: String = ""
                var copied = false
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val publicDir: String = AppConfig.publicDirectory(context, fileEntity.mediaType)
                    if (!File(publicDir).exists()) {
                        File(publicDir).mkdirs()
                    }
                    newPath = File(publicDir, fileEntity.fileName).absolutePath
                    val file: File = File(fileEntity.filePath)
                    // Below Q, the copy overwrites any public file with the same name. The private
                    // original is then deleted, and a failed delete is only logged.
                    file.copyTo(File(newPath), overwrite = true)
                    try {
                        File(fileEntity.filePath).delete()
                    } catch (e: Exception) {
                        Timber.d(e)
                    }
                    // Below Q there is no MediaStore id yet. The scan callback further down fills
                    // it in once the new file has been indexed.
                    fileEntity.mediaStoreId = -1
                } else {
                    val file = File(fileEntity.filePath)
                    // The private file is read through the content resolver with a file URI. If no
                    // stream opens, nothing is copied, and the check below fails the unlock.
                    fragment.requireActivity().contentResolver.openInputStream(Uri.fromFile(file))?.use { input ->
                        val outputContentUri: Uri? = getContentUri(fileEntity.mediaType)
                        // newPath is built from the same folder and fileName given to MediaStore
                        // below, and is what the entity saves as filePath. For example, a folder
                        // of /storage/emulated/0/Download/App under the root /storage/emulated/0
                        // gives RELATIVE_PATH Download/App.
                        val outputFolder: String = AppConfig.publicDirectory(context, fileEntity.mediaType)
                        newPath = outputFolder + File.separator + fileEntity.fileName
                        val newValues: ContentValues = ContentValues()
                        newValues.put(MediaStore.Downloads.DISPLAY_NAME, fileEntity.fileName)
                        // RELATIVE_PATH is the folder below the external storage root
                        newValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            File(outputFolder).relativeTo(Environment.getExternalStorageDirectory()).path)
                        newValues.put(MediaStore.MediaColumns.MIME_TYPE, fileEntity.mimeType)
                        // Keep the entry hidden until the copy is complete
                        newValues.put(MediaStore.MediaColumns.IS_PENDING, 1)
                        // A row is inserted only when getContentUri knows a collection for the
                        // media type. Otherwise newUri is null and nothing is copied.
                        val newUri: Uri? = if (outputContentUri == null) null else fragment.requireActivity().contentResolver.insert(
                            outputContentUri, newValues)
                        if (newUri != null) {
                            // The MediaStore id is read from the new row before any bytes are
                            // written, so the entity points at the row even while it is still
                            // pending.
                            val mediaInfo: MediaStoreInfos? = getMediaInfoByUri(fragment.requireActivity().applicationContext, newUri)
                            if (mediaInfo != null) {
                                fileEntity.mediaStoreId = mediaInfo.id
                            }
                            val os = fragment.requireActivity().contentResolver.openOutputStream(newUri, "w") as FileOutputStream?
                            if (os != null) {
                                // use closes the output stream before IS_PENDING is cleared, so
                                // the entry becomes visible only with its full content.
                                os.use { output -> input.copyTo(output, DEFAULT_BUFFER_SIZE) }
                                val finishedValues: ContentValues = ContentValues()
                                finishedValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                                fragment.requireActivity().contentResolver.update(newUri, finishedValues, null, null)
                                copied = true
                            }
                        }
                    }
                    // Throws IllegalStateException when no copy was written. This jumps to the
                    // catch before the private file is deleted or the entity is changed.
                    check(copied) { "no public copy of ${file.name}" }
                    try {
                        File(file.absolutePath).delete()
                    } catch (e: Exception) {
                        Timber.d(e)
                    }
                }
                // The entity is saved as public before the below-Q media scan, so the database
                // never holds the private path after the file has moved.
                fileEntity.location = 0
                fileEntity.filePath = newPath
                fragment.fileDao.update(fileEntity)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // The scan callback runs later, outside this coroutine. It looks up the
                    // MediaStore record by the new path and media type, stores its id on the
                    // entity, then runs UnlockFileEntryCoroutine in the fragment scope. Errors
                    // there, including a detached fragment, are only logged.
                    MediaScannerConnection.scanFile(context, arrayOf(newPath), null, MediaScanListener {
                        try {
                            val mediaInfo: MediaStoreInfos? = getMediaInfoByPath(
                                fragment.requireActivity().applicationContext,
                                newPath,
                                fileEntity.mediaType
                            )
                            if (mediaInfo != null) {
                                fileEntity.mediaStoreId = mediaInfo.id
                            }
                            fragment.scope.launch {
                                UnlockFileEntryCoroutine(fragment, fileEntity).invokeSuspend()
                            }
                        } catch (ex: Exception) {
                            Timber.d(ex)
                        }
                    })
                }
                withContext(Dispatchers.Main) {
                    fragment.items.remove(fileEntity)
                    fragment.updateEmptyView()
                    fragment.adapter?.insertNativeAds(fragment.items, fragment.selectedIndex)
                    fragment.adapter?.notifyDataSetChanged()
                    val fileMovedString = fragment.getString(R.string.file_moved_to_public_folder)
                    Toast.makeText(fragment.activity?.applicationContext, fileMovedString, Toast.LENGTH_SHORT).show()
                    // Also posts a ListRefreshEvent to the default EventBus, so its subscribers
                    // learn about the new public file.
                    EventBus.getDefault().post(ListRefreshEvent(0))
                }
                FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("unlock_private_success", null)
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("unlock_private_fail", null)
            }
        }
    }

    /**
     * Builds a text message and shows it in a dialog. The path appears only for public files
     * (location 0), and the resolution only for non-empty values on videos or images.
     */
    override fun onShowInfo(fileEntity: FileEntity, position: Int) {
        var message = ""
        if (fileEntity.location == 0) {
            message = fragment.getString(R.string.file_path) + " = " + fileEntity.filePath
        }
        val resolution: CharSequence? = fileEntity.resolution
        if (resolution != null && resolution.isNotEmpty()) {
            if (fileEntity.isVideo || fileEntity.isImage) {
                message = "$message\n\n " + fragment.getString(R.string.resolution) + " = " + fileEntity.resolution
            }
        }
        // Sizes under 1 MiB are shown as whole kilobytes, for example 1536 gives 1KB. Larger sizes
        // use MB with one or two decimals, so 1048576 gives 1.0MB and 2621440 gives 2.5MB. Any
        // error while formatting leaves the size out of the message.
        try {
            val size = fileEntity.size
            var formattedSize: String? = null
            if (size < 1024 * 1024) {
                try {
                    formattedSize = (size / 1024).toInt().toString() + "KB"
                } catch (e: Exception) {
                    Timber.d(e)
                }
            }
            if (formattedSize == null) {
                val df = DecimalFormat("0.0#")
                val doubleSize = df.format(1.0 * size / (1024 * 1024))
                formattedSize = "${doubleSize}MB"
            }
            message = "$message\n\n " + fragment.getString(R.string.file_size) + " = " + formattedSize
        } catch (ignore: Exception) {
        }
        val activity = fragment.activity as AppCompatActivity
        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(activity)
        val title: String = fragment.getString(R.string.info)
        val context: Context = activity.applicationContext
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(message)
        // The OK button's listener only shows an interstitial ad; closing the dialog is left to
        // AlertDialog's default button behavior.
        alertDialogBuilder.setPositiveButton(context.getString(R.string.ok), InfoDialogOkListener(fragment))
        val alertDialog: AlertDialog = alertDialogBuilder.create()
        alertDialog.show()
        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("showInfo", null)
    }

    /**
     * Turns each download callback into an event on the default EventBus for its subscribers. It
     * holds no state, so onDownloadAgain creates a fresh one for each download.
     */
    internal class DownloadStatusPublisher : DownloadEventListener() {
        override fun onStatusChanged(fileEntity: FileEntity, status: DownloadStatus) {
            EventBus.getDefault().post(
                DownloadEvent(fileEntity, status)
            )
        }

        /**
         * The posted value is the entity's progress field, not the percent argument.
         */
        override fun onProgressUpdated(fileEntity: FileEntity, percent: Int) {
            EventBus.getDefault().post(
                DownloadProgressEvent(fileEntity, fileEntity.progress)
            )
        }

        override fun onResumed(fileEntity: FileEntity) {
            EventBus.getDefault().post(
                DownloadStartEvent(fileEntity)
            )
        }
    }

    /**
     * Shared by both dialog buttons. The interstitial ad is requested on either button before the
     * button is checked.
     */
    internal class DeleteConfirmListener(
        private val fragment: DownloadedItemsFragment,
        private val fileEntity: FileEntity
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            AppConfig.adController?.showInterstitialAd(fragment.requireActivity())
            if (which == DialogInterface.BUTTON_POSITIVE) {
                fragment.scope.launch {
                    try {
                        // The database row is removed only when the file deletion reports success.
                        // On failure, the entity stays in the list and the database, and
                        // deleteFileFail is logged. deleteFile is logged in both cases.
                        val deleted: Boolean = FileActions.deleteFileEntity(
                            fragment.requireActivity(),
                            fileEntity
                        )
                        if (deleted) {
                            fragment.fileDao.delete(fileEntity)
                            withContext(Dispatchers.Main) {
                                fragment.items.remove(fileEntity)
                                fragment.updateEmptyView()
                                fragment.adapter?.insertNativeAds(fragment.items, fragment.selectedIndex)
                                fragment.adapter?.notifyDataSetChanged()
                            }
                        } else {
                            FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("deleteFileFail", null)
                        }
                        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("deleteFile", null)
                    } catch (e: Exception) {
                        // An exception during the deletion is logged and shown as a generic error
                        // toast on Main, and the item stays in the list.
                        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("deleteFileException", null)
                        Timber.d(e)
                        withContext(Dispatchers.Main) {
                            val errorMessage: String = fragment.getString(R.string.unknown_error)
                            Toast.makeText(fragment.activity?.applicationContext, errorMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Its only job is to request an interstitial ad from adController when present; the dialog
     * closes through AlertDialog's own handling.
     */
    private class InfoDialogOkListener(
        private val fragment: DownloadedItemsFragment
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            AppConfig.adController?.showInterstitialAd(fragment.requireActivity())
        }
    }
}
