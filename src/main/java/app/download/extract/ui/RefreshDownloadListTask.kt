/*
 * When removedSuccessfully is true, replaces the fragment's items with the current download queue,
 * redraws the adapter and updates the badge. Otherwise it does nothing.
 */
package app.download.extract.ui

import app.download.DownloadQueue
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity

suspend fun refreshDownloadListTask(fragment: DownloadFragment, removedSuccessfully: Boolean) {
    if (removedSuccessfully) {
        fragment.downloadItems.clear()
        fragment.downloadItems.addAll(DownloadQueue.downloadQueue)
        fragment.downloadAdapter?.notifyDataSetChanged()
        // the removed download no longer counts on the badge
        (fragment.activity as? MainActivity)?.updateBadge(DownloadQueue.countActive())
    }
}
