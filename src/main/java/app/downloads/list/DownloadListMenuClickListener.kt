/*
 * Maps popup menu item ids onto the four menu callbacks of DownloadActionListener, reaching the
 * listener through the adapter's public field.
 */
package app.downloads.list

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import app.data.entity.FileEntity
import videodownloader.pinterest.video.download.pinterestdownloader.R

/**
 * Routes a choice of the downloading-list popup to the adapter's listener, passing the item and the
 * position captured when the row was bound.
 */
class DownloadListMenuClickListener(
    private val adapter: DownloadListAdapter,
    private val item: FileEntity,
    private val position: Int
) : PopupMenu.OnMenuItemClickListener {
    /**
     * A null menu item or an unknown id returns false, leaving the click unconsumed; each matched
     * id returns true after its callback runs.
     */
    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        return when (menuItem?.itemId) {
            R.id.navigation_copy_link -> {
                adapter.listener.onCopyLink(item, position)
                true
            }

            R.id.navigation_copy_text -> {
                adapter.listener.onCopyText(item, position)
                true
            }

            // This entry is dispatched for any row; nothing here checks whether the item's link is
            // a Twitter one.
            R.id.navigation_open_in_twitter -> {
                adapter.listener.onOpenInTwitter(item, position)
                true
            }

            R.id.navigation_download_again -> {
                adapter.listener.onDownloadAgain(item, position)
                true
            }

            else -> false
        }
    }
}
