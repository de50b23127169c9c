/*
 * Saved rows keep these numbers, so changing a code changes how stored rows read.
 */
package app.downloader.model

/**
 * The state of a download; code is what FileEntity.status stores.
 */
enum class DownloadStatus(val code: Int) {
    WAITING(0),
    DOWNLOADING(1),
    PAUSED(2),
    FAILED(3),
    DOWNLOADED(4),
    CANCELLED(5)
}
