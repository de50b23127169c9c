/*
 * Holds process-wide synchronized lists of queued and finished downloads, plus a success counter.
 * enqueue and addDownloaded skip ids already present; resume needs an entity that is already
 * queued, marks it downloading, stores it through the file DAO and passes it to
 * DownloadHelper.download with a DownloadStatusHandler, which moves finished items between the
 * lists.
 */
package app.download

import android.content.Context
import app.data.entity.FileEntity
import app.downloader.model.DownloadStatus
import java.util.Collections
import videodownloader.pinterest.video.download.pinterestdownloader.data.AppDatabase

internal object DownloadQueue {

    @JvmStatic
    val downloadQueue: MutableList<FileEntity> =  Collections.synchronizedList(mutableListOf<FileEntity>())
    val downloadedItems: MutableList<FileEntity> =  Collections.synchronizedList(mutableListOf<FileEntity>())
    var successCount: Int = 0

    /**
     * Returns false and changes nothing when the id is already queued; with [a, b], enqueue(c,
     * true) gives [c, a, b].
     */
    fun enqueue(fileEntity: FileEntity, top: Boolean): Boolean {
        if(downloadQueue.any { it.id == fileEntity.id }) {
            return false
        }
        if(top) {
            downloadQueue.add(0, fileEntity)
        } else {
            downloadQueue.add(fileEntity)
        }
        return true
    }

    fun addDownloaded(fileEntity: FileEntity) {
        if(downloadedItems.any { it.id == fileEntity.id }) {
            return
        }
        downloadedItems.add(fileEntity)
    }

    /**
     * PAUSED entries count as active along with DOWNLOADING ones; entries in any other status are
     * not counted.
     */
    @JvmStatic
    fun countActive(): Int {
        return downloadQueue.count { it.status == DownloadStatus.DOWNLOADING.code || it.status == DownloadStatus.PAUSED.code }
    }

    fun findByPath(filePath: String): FileEntity? {
        return downloadQueue.firstOrNull { it.filePath == filePath }
    }

    suspend fun resume(context: Context, fileEntity: FileEntity, listener: DownloadEventListener?) {
        // The entity must already be in downloadQueue, because the status handler looks it up
        // there by id on every callback.
        val queueEntity = downloadQueue.firstOrNull { queueEntity -> queueEntity.id == fileEntity.id } ?: throw Exception("resume >> fileEntity could not found")
        // A running download is never started a second time.
        if (queueEntity.status == DownloadStatus.DOWNLOADING.code) return

        // without a known total size, only paused or failed downloads are resumed
        var resumeSupport = true
        if (fileEntity.size <= 0) {
            resumeSupport = arrayOf(
                DownloadStatus.PAUSED.code,
                DownloadStatus.FAILED.code
            ).contains(fileEntity.status)
        }
        fileEntity.status = DownloadStatus.DOWNLOADING.code
        // Told after the status is set, so the list and the badge count it as downloading.
        listener?.onResumed(fileEntity)

        val db = AppDatabase.getInstance(context)
        val fileDao = db.fileDao()
        fileDao.update(fileEntity)

        DownloadHelper.download(
            context,
            fileEntity,
            resumeSupport,
            DownloadStatusHandler(context, listener, fileDao)
        )
    }
}
