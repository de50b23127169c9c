/*
 * Routes a popup-menu choice for one list row to the adapter's OnItemActionListener. It passes
 * along the entry and the adapter position captured when the menu was built.
 */
package app.downloads.list

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import app.data.entity.FileEntity
import videodownloader.pinterest.video.download.pinterestdownloader.R

class PopupMenuItemClickListener(
    private val adapter: DownloadedItemAdapter,
    private val item: FileEntity,
    private val position: Int
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        // Each of the nine known menu IDs is forwarded and returns true. Any other ID, or a null
        // menuItem (which gives a null itemId), returns false and leaves the event unconsumed.
        return when (menuItem?.itemId) {
            R.id.navigation_show_info -> {
                adapter.listener.onShowInfo(item, position)
                true
            }

            R.id.navigation_open_in_twitter -> {
                adapter.listener.onOpenInTwitter(item, position)
                true
            }

            // Rename is still dispatched here even though the adapter hides that entry before
            // showing the menu.
            R.id.navigation_rename -> {
                adapter.listener.onRename(item, position)
                true
            }

            R.id.navigation_share -> {
                adapter.listener.onShare(item, position)
                true
            }

            R.id.navigation_delete -> {
                adapter.listener.onDelete(item, position)
                true
            }

            R.id.navigation_move_to_private -> {
                adapter.listener.onMoveToPrivate(item, position)
                true
            }

            R.id.navigation_unlock_file -> {
                adapter.listener.onUnlockFile(item, position)
                true
            }

            R.id.navigation_download_again -> {
                adapter.listener.onDownloadAgain(item, position)
                true
            }

            R.id.navigation_copy_text -> {
                adapter.listener.onCopyText(item, position)
                true
            }

            else -> false
        }
    }
}
