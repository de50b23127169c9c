/*
 * Applies DownloadHelper's callbacks to the entity in DownloadQueue.downloadQueue with the same id
 * and mirrors the changes to the file DAO and the event listener. Three of the callbacks run
 * inside synchronized(downloadQueue), the lock the synchronized list also takes for its own calls,
 * so their queue edits do not interleave. DOWNLOADED fills in size, duration and resolution from
 * MediaStore and moves the entity to downloadedItems. CANCELLED removes it from the queue, deletes
 * its row and tries to delete the media, and any other status only updates the row. Each status
 * change ends with listener.onStatusChanged.
 */
package app.download

import android.content.ContentUris
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import app.AppConfig
import app.data.dao.FileDao
import app.data.entity.FileEntity
import app.download.DownloadQueue.downloadQueue
import app.downloader.model.DownloadStatus
import app.downloader.model.MediaKind
import app.downloader.model.MediaStoreInfos
import app.files.FirebaseAnalyticsLogger
import app.files.MediaScanListener
import app.files.getContentUriWithId
import app.files.getMediaInfoByPath
import app.files.getMediaInfoByUri
import java.io.File
import timber.log.Timber
import videodownloader.pinterest.video.download.pinterestdownloader.data.AppDatabase

/**
 * Built by DownloadQueue.resume with the caller's listener and the DAO it already used; context
 * also serves the MediaStore lookups and scans.
 */
internal class DownloadStatusHandler(
    private val context: Context, private val listener: DownloadEventListener?, private val fileDao: FileDao) : DownloadStatusListener {


    /**
     * Edits the queued entity rather than the passed one, so holders of the queue see the changes;
     * first throws NoSuchElementException if the id is no longer queued, as after DOWNLOADED or
     * CANCELLED.
     */
    override fun onStatusChanged(fileEntityFromDownloadHelper: FileEntity, downloadStatusEnum: DownloadStatus) {
        synchronized(downloadQueue) {
            val fileEntityInQueue =
                downloadQueue.first { queueEntity -> queueEntity.id == fileEntityFromDownloadHelper.id }
            fileEntityInQueue.status = downloadStatusEnum.code
            if (downloadStatusEnum.code == DownloadStatus.DOWNLOADED.code) {
                fileEntityInQueue.progress = 100
                // The final size is the count of bytes DownloadHelper wrote.
                fileEntityInQueue.downloadedSize = fileEntityFromDownloadHelper.downloadedSize
                fileEntityInQueue.size = fileEntityFromDownloadHelper.downloadedSize

                var mediaStoreInfo: MediaStoreInfos? = null
                // Below Android 10 the MediaStore row is found by file path and its id is saved.
                // From Android 10 on, the content URI is built from the mediaStoreId already
                // stored, which updateMediaStoreInfo records.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    mediaStoreInfo = getMediaInfoByPath(context, fileEntityInQueue.filePath, fileEntityFromDownloadHelper.mediaType)
                    if(mediaStoreInfo != null) {
                        fileEntityInQueue.mediaStoreId = mediaStoreInfo.id
                    }
                } else {
                    val contentUri = getContentUriWithId(fileEntityInQueue.mediaType, fileEntityInQueue.mediaStoreId)
                    // A null URI leaves mediaStoreInfo null, so the MediaStore details below are
                    // skipped.
                    mediaStoreInfo = contentUri?.let { getMediaInfoByUri(context, it)}
                }
                if(mediaStoreInfo != null) {
                    // Video and audio take duration and resolution, images only resolution, and
                    // other types such as GIF keep theirs. A zero duration or empty resolution
                    // from MediaStore keeps the stored value, so duration 0 with a stored 12000
                    // stays 12000.
                    if(listOf(MediaKind.VIDEO.format.code, MediaKind.AUDIO.format.code).contains(fileEntityInQueue.mediaType)) {
                        fileEntityInQueue.duration = if(mediaStoreInfo.duration > 0) mediaStoreInfo.duration else fileEntityInQueue.duration
                        fileEntityInQueue.resolution = if(mediaStoreInfo.resolution.isNotEmpty()) mediaStoreInfo.resolution else fileEntityInQueue.resolution
                    } else if(setOf(MediaKind.IMAGE.format.code).contains(fileEntityInQueue.mediaType)) {
                        fileEntityInQueue.resolution = if(mediaStoreInfo.resolution.isNotEmpty()) mediaStoreInfo.resolution else fileEntityInQueue.resolution
                    }
                }
                // After this the entity is in downloadedItems and no longer in downloadQueue, so
                // later lookups by its id here fail.
                DownloadQueue.addDownloaded(fileEntityInQueue)
                DownloadQueue.successCount++
                downloadQueue.remove(fileEntityInQueue)

                AppConfig.successfulDownloads += 1
                FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadFinishSuccess", null)
            } else if(downloadStatusEnum.code == DownloadStatus.CANCELLED.code) {
                downloadQueue.remove(fileEntityInQueue)

                FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadFinishCancel", null)
            } else {
                // FAILED logs the URL and leaves downloadedSize as it was. Any other status, such
                // as PAUSED, copies the bytes written so far and logs an event named from the
                // lowercased status, e.g. downloadFinish_paused.
                if(downloadStatusEnum.code == DownloadStatus.FAILED.code) {
                    val bundle = Bundle()
                    bundle.putString("downloadUrl", fileEntityInQueue.url)
                    FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadFinishFail", bundle)
                } else {
                    fileEntityInQueue.downloadedSize = fileEntityFromDownloadHelper.downloadedSize
                    FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadFinish_" + downloadStatusEnum.name.lowercase(), null)
                }
            }


            // A cancelled download loses its database row instead of being updated. Its partial
            // file is removed by path below Android 10, otherwise through the MediaStore
            // collection that matches the media type.
            if(downloadStatusEnum.code == DownloadStatus.CANCELLED.code) {
                fileDao.delete(fileEntityInQueue)
                try {
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        try {
                            File(fileEntityInQueue.filePath).delete()
                        } catch (exception: Exception) {
                            Timber.d(exception)
                        }
                    } else {
                        // GIFs sit in the images collection, and types not listed here use
                        // Downloads.
                        val collection: Uri? = if(fileEntityInQueue.mediaType == MediaKind.IMAGE.format.code) {
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        } else if(fileEntityInQueue.mediaType == MediaKind.GIF.format.code) {
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        } else if(fileEntityInQueue.mediaType == MediaKind.VIDEO.format.code) {
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        } else if(fileEntityInQueue.mediaType == MediaKind.AUDIO.format.code) {
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        } else {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                             MediaStore.Downloads.EXTERNAL_CONTENT_URI
                            } else null
                        }
                        if(collection != null) {
                            val contentUri = ContentUris.withAppendedId(collection, fileEntityInQueue.mediaStoreId)
                            if(contentUri != null) {
                                context.contentResolver ?.delete(contentUri, MediaStore.Audio.Media._ID + " = ?", arrayOf(fileEntityInQueue.mediaStoreId.toString()))
                            }
                        }
                    }
                } catch (exception: Exception) {
                    // failures while removing the cancelled media are ignored
                }
            } else {
                // Each status other than CANCELLED, including DOWNLOADED and FAILED, saves the
                // queued entity's new fields.
                fileDao.update(fileEntityInQueue)
            }

            // Runs for every status; the callback repeats the MediaStore lookup above so the id,
            // duration and resolution match the scanned file, then saves the row.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // once scanned, the MediaStore details of the file are stored
                MediaScannerConnection.scanFile(context,
                    arrayOf(fileEntityInQueue.filePath), null, MediaScanListener() {
                        try {
                            val mediaStoreInfo = getMediaInfoByPath(context, fileEntityInQueue.filePath, fileEntityFromDownloadHelper.mediaType)
                            if(mediaStoreInfo != null) {
                                fileEntityInQueue.mediaStoreId = mediaStoreInfo.id
                            }

                            if(mediaStoreInfo != null) {
                                if(listOf(MediaKind.VIDEO.format.code, MediaKind.AUDIO.format.code).contains(fileEntityInQueue.mediaType)) {
                                    fileEntityInQueue.duration = if(mediaStoreInfo.duration > 0) mediaStoreInfo.duration else fileEntityInQueue.duration
                                    fileEntityInQueue.resolution = if(mediaStoreInfo.resolution.isNotEmpty()) mediaStoreInfo.resolution else fileEntityInQueue.resolution
                                } else if(setOf(MediaKind.IMAGE.format.code).contains(fileEntityInQueue.mediaType)) {
                                    fileEntityInQueue.resolution = if(mediaStoreInfo.resolution.isNotEmpty()) mediaStoreInfo.resolution else fileEntityInQueue.resolution
                                }
                            }

                            fileDao.update(fileEntityInQueue)
                        } catch (exception: Exception) {
                            Timber.d(exception)
                        }
                    })
            }

            // The listener hears the new status last, after the entity, database and lists have
            // changed, and still inside the lock.
            listener?.onStatusChanged(fileEntityInQueue, downloadStatusEnum)
        }

    }

    /**
     * Stores the MediaStore id DownloadHelper obtained, which onStatusChanged uses on Android 10
     * and later to reach the file's row. Unlike the other callbacks it does not take the queue
     * lock, and it saves through a DAO fetched from AppDatabase.
     */
    override fun updateMediaStoreInfo(fileEntityFromDownloadHelper: FileEntity, mediaStoreInfos: MediaStoreInfos) {
        val fileEntityInQueue = downloadQueue.first { queueEntity -> queueEntity.id == fileEntityFromDownloadHelper.id }
        fileEntityInQueue.mediaStoreId = mediaStoreInfos.id

        if(context != null) {
            val db = AppDatabase.getInstance(context)
            val fileDao = db.fileDao()
            fileDao.update(fileEntityInQueue)
        }
    }

    /**
     * Writes only when the size differs, so reporting 5000 twice saves once.
     */
    override fun updateFileSize(fileEntityFromDownloadHelper: FileEntity, fileSize: Long) {
        synchronized(downloadQueue) {
            val fileEntityInQueue =
                downloadQueue.first { queueEntity -> queueEntity.id == fileEntityFromDownloadHelper.id }
            if(fileEntityInQueue.size != fileSize) {
                fileEntityInQueue.size = fileSize

                val db = AppDatabase.getInstance(context)
                val fileDao = db.fileDao()
                fileDao.update(fileEntityInQueue)
            }
        }
    }

    /**
     * Progress is kept in memory and handed to the listener but not written here; it reaches the
     * database with the next fileDao.update of the entity.
     */
    override fun updateProgress(fileEntityFromDownloadHelper: FileEntity, progress: Int) {
        synchronized(downloadQueue) {
            val fileEntityInQueue = downloadQueue.first { queueEntity -> queueEntity.id == fileEntityFromDownloadHelper.id }
            fileEntityInQueue.progress = progress
            listener?.onProgressUpdated(fileEntityInQueue, progress)
        }
    }

}
