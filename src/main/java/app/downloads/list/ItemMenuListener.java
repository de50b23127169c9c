/*
 * Opens the popup menu for a row of the download list. It reaches the DownloadListAdapter through
 * the holder and anchors the popup to the row's menu icon. It reuses the downloaded-item menu with
 * the file actions hidden, and passes selections to DownloadListMenuClickListener.
 */
package app.downloads.list;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import app.data.entity.FileEntity;
import app.downloader.model.DownloadStatus;
import videodownloader.pinterest.video.download.pinterestdownloader.R;

public final class ItemMenuListener implements View.OnClickListener {
    public final DownloadListAdapter.ViewHolder holder;
    public final FileEntity item;
    public final int position;

    public ItemMenuListener(DownloadListAdapter.ViewHolder holder, FileEntity item, int position) {
        this.holder = holder;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        DownloadListAdapter adapter = (DownloadListAdapter) holder.getBindingAdapter();
        AppCompatActivity activity = adapter.activity;
        PopupMenu popupMenu = new PopupMenu(activity, holder.binding.menuIcon);
        // This is the same menu resource as the downloaded-file popup. The six entries below are
        // turned off here, and entries not touched keep the visibility the resource gives them.
        popupMenu.getMenuInflater().inflate(R.menu.downloaded_item_popup_menu, popupMenu.getMenu());
        popupMenu.getMenu().findItem(R.id.navigation_move_to_private).setVisible(false);
        popupMenu.getMenu().findItem(R.id.navigation_unlock_file).setVisible(false);
        popupMenu.getMenu().findItem(R.id.navigation_rename).setVisible(false);
        popupMenu.getMenu().findItem(R.id.navigation_share).setVisible(false);
        popupMenu.getMenu().findItem(R.id.navigation_delete).setVisible(false);
        popupMenu.getMenu().findItem(R.id.navigation_show_info).setVisible(false);
        // Status is compared by integer code. While the item's status equals DOWNLOADING's code,
        // download again stays hidden; any other status shows it.
        if (item.getStatus() == DownloadStatus.DOWNLOADING.getCode()) {
            popupMenu.getMenu().findItem(R.id.navigation_download_again).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(R.id.navigation_download_again).setVisible(true);
        }
        // Picks are handled with this row's item and its bound position.
        popupMenu.setOnMenuItemClickListener(new DownloadListMenuClickListener(adapter, item, position));
        // Shows the popup, which needs an anchor view (show() throws IllegalStateException without one)
        popupMenu.show();
    }
}
