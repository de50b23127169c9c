package app.download

import app.data.entity.FileEntity
import app.downloader.model.DownloadStatus

/**
 * Receives download status changes; DownloadStatusHandler implements it.
 */
interface DownloadStatusListener {

    fun onStatusChanged(fileEntity: FileEntity, downloadStatus: DownloadStatus)
}
