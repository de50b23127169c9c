/*
 * Declares four download callbacks: status changes, the file size, progress, and the saved file's
 * MediaStore id.
 */
package app.download

import app.data.entity.FileEntity
import app.downloader.model.DownloadStatus
import app.downloader.model.MediaStoreInfos

/**
 * Receives what DownloadHelper reports about a download; DownloadStatusHandler implements it.
 */
interface DownloadStatusListener {

    fun onStatusChanged(fileEntity: FileEntity, downloadStatus: DownloadStatus)

    fun updateFileSize(fileEntity: FileEntity, fileSize: Long)

    /**
     * The handler keeps progress in memory only.
     */
    fun updateProgress(fileEntity: FileEntity, progress: Int)

    fun updateMediaStoreInfo(fileEntity: FileEntity, mediaStoreInfos: MediaStoreInfos)
}
