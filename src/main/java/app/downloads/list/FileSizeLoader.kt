/*
 * Packages loadFileSize as a suspend function value that takes a CoroutineScope, the shape a
 * launch block needs, with the item and row fixed beforehand.
 */
package app.downloads.list

import app.downloader.model.MediaItem
import kotlinx.coroutines.CoroutineScope

/**
 * The coroutine body launched per option row whose size is unknown: looks the size up and
 * redraws the row (loadFileSize).
 */
class FileSizeLoader(
    private val item: MediaItem,
    private val adapter: DownloadOptionsAdapter,
    private val position: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is unused; all the work happens in loadFileSize.
        adapter.loadFileSize(item, adapter, position)
    }
}
