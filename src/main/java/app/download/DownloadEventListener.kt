/*
 * Abstract callbacks through which queued downloads report status changes, progress and resumption
 * to the screen.
 */
package app.download

import app.data.entity.FileEntity
import app.downloader.model.DownloadStatus

abstract class DownloadEventListener {

    abstract fun onStatusChanged(fileEntity: FileEntity, downloadStatus: DownloadStatus)

    abstract fun onProgressUpdated(fileEntity: FileEntity, progress: Int)

    abstract fun onResumed(fileEntity: FileEntity)
}
