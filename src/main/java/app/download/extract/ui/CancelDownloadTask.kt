/*
 * Cancels or removes one download entry. For an entry whose status is DOWNLOADING, the code only
 * adds its id to DownloadHelper.cancelledIds. Otherwise it looks the entry up in DownloadQueue by
 * id and clears any cancel mark for that id. It then deletes the database row and the saved file:
 * by path below Android 10, or through MediaStore from Android 10 on. Finally it drops the entry
 * from the queue and refreshes the list on the main dispatcher.
 */
package app.download.extract.ui

import android.content.ContentUris
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import app.data.entity.FileEntity
import app.download.DownloadHelper
import app.download.DownloadQueue
import app.downloader.model.DownloadStatus
import app.downloader.model.MediaKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import videodownloader.pinterest.video.download.pinterestdownloader.data.AppDatabase
import java.io.File

/**
 * For a running download, removed stays false, so the final refreshDownloadListTask call leaves
 * the list untouched.
 */
suspend fun cancelDownloadTask(fragment: DownloadFragment, fileEntity: FileEntity) {
    val context = fragment.requireActivity().applicationContext
    var removed = false
    if (fileEntity.status == DownloadStatus.DOWNLOADING.code) {
        // A running download is only marked as cancelled by adding its id to the cancel list
        if (!DownloadHelper.cancelledIds.contains(fileEntity.id)) {
            // The membership check runs outside the lock and only the add runs inside it, locking
            // on the set object itself.
            synchronized(DownloadHelper.cancelledIds) {
                DownloadHelper.cancelledIds.add(fileEntity.id)
            }
        }
    } else {
        // An entry no longer queued (already cancelled, or finished) is left as it is; the list is
        // reloaded from the queue.
        val queuedItem = DownloadQueue.downloadQueue.firstOrNull {
            it.id == fileEntity.id
        } ?: return withContext(Dispatchers.Main) { refreshDownloadListTask(fragment, true) }

        try {
            val filePath: String = queuedItem.filePath
            val mediaStoreId = queuedItem.mediaStoreId
            val mediaKind = queuedItem.mediaType

            val fileDao = AppDatabase.getInstance(context).fileDao()
            // The id is dropped from the cancel set so the set keeps no mark for an entry that is
            // about to leave the queue.
            synchronized(DownloadHelper.cancelledIds) {
                DownloadHelper.cancelledIds.remove(queuedItem.id)
            }

            // The database row is deleted before the file. If either step throws, the exception is
            // only logged, but the finally block still removes the queue entry and removed is
            // still set to true.
            try {
                fileDao.delete(queuedItem)

                // Below Android 10 the file is deleted by path. File.delete reports failure by
                // returning false, and that result is ignored here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val file = File(filePath)
                    try {
                        file.delete()
                    } catch (e: Exception) {
                        Timber.d(e)
                    }
                } else {
                    var contentUri: Uri? = null
                    // Example: IMAGE and GIF both map to the Images collection, VIDEO maps to
                    // Video, AUDIO maps to Audio, and any other kind maps to Downloads.
                    if (mediaKind == MediaKind.IMAGE.format.code) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    } else if (mediaKind == MediaKind.GIF.format.code) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    } else if (mediaKind == MediaKind.VIDEO.format.code) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    } else if (mediaKind == MediaKind.AUDIO.format.code) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                        }
                    }

                    // The row uri is the collection uri with mediaStoreId appended. For example,
                    // id 42 in the Video collection gives that collection's uri ending in /42.
                    val itemUri = if (contentUri != null) ContentUris.withAppendedId(contentUri, mediaStoreId) else null
                    if (itemUri != null) {
                        val resolver = context.contentResolver
                        // The selection matches the same id on the _ID column, so the delete
                        // targets only that one row.
                        resolver?.delete(itemUri, MediaStore.Video.Media._ID + " = ?",
                                arrayOf(queuedItem.mediaStoreId.toString()))
                    }
                }

            } catch (e: Exception) {
                Timber.d(e)
            }
        } catch (e: Exception) {
            Timber.d(e)
        } finally {
            // This runs even when an earlier step throws, so once found, the entry always leaves
            // the in-memory queue.
            DownloadQueue.downloadQueue.remove(queuedItem)
        }
        removed = true
    }

    withContext(Dispatchers.Main) {
        refreshDownloadListTask(fragment, removed)
    }
}
