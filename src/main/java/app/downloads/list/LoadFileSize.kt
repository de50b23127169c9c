/*
 * Looks up a media item's remote size using the item's stored Referer and Cookie headers. It
 * writes the size and its label into the item, then redraws that row on the main thread.
 */
package app.downloads.list

import app.downloader.model.MediaItem
import app.files.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * getRemoteFileSize blocks, so the caller's dispatcher must allow blocking; only the row refresh
 * switches to Dispatchers.Main.
 */
suspend fun DownloadOptionsAdapter.loadFileSize(
    item: MediaItem, adapter: DownloadOptionsAdapter, position: Int
) {
    try {
        // Size comes from a remote request. Any failure here or in formatting is caught below and
        // leaves the row unchanged.
        item.fileSize = FileUtils.getRemoteFileSize(
            item.url,
            item.headers?.optString("Referer", "") ?: "",
            item.headers?.optString("Cookie", "") ?: ""
        )
        // A result of -1 or 0 still overwrites fileSize but leaves sizeText untouched and skips
        // the redraw.
        if (item.fileSize > 0) {
            item.sizeText = FileUtils.formatFileSize(item.fileSize)
            withContext(Dispatchers.Main) {
                // only refresh the row while the coroutine is still active
                if (coroutineContext[Job]?.isActive != false)
                    // A context with no Job also passes this check, so the row is still refreshed.
                    adapter.reloadItem(position)
            }
        }
    } catch (ex: Exception) {
        // Failures are only logged at debug level, and nothing is retried.
        Timber.d(ex)
    }
}
