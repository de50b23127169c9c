package app.downloads.list;

import android.view.View;

import e.b.i.l0;

import app.data.entity.FileEntity;
import app.downloader.model.DownloadStatus;
import videodownloader.pinterest.video.download.pinterestdownloader.R;

/**
 * Opens the download-list popup, reusing the downloaded-item menu but reduced to a few entries.
 */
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
        DownloadListAdapter.ViewHolder holder = this.holder;
        FileEntity item = this.item;
        int position = this.position;
        e.b.c.h_2 activity = holder.this$0.activity;
        l0 popupMenu = new l0(activity, holder.binding.buttonMenu);
        new e.b.h.f_2(activity).inflate(R.menu.downloaded_item_popup_menu, popupMenu.b);
        // These six entries are always hidden here, whatever the item's status.
        popupMenu.b.findItem(R.id.navigation_move_to_private).setVisible(false);
        popupMenu.b.findItem(R.id.navigation_unlock_file).setVisible(false);
        popupMenu.b.findItem(R.id.navigation_rename).setVisible(false);
        popupMenu.b.findItem(R.id.navigation_share).setVisible(false);
        popupMenu.b.findItem(R.id.navigation_delete).setVisible(false);
        popupMenu.b.findItem(R.id.navigation_show_info).setVisible(false);
        // Download-again is hidden only while the item is downloading and shown for every other
        // status.
        if (item.status == DownloadStatus.DOWNLOADING.getValue()) {
            popupMenu.b.findItem(R.id.navigation_download_again).setVisible(false);
        } else {
            popupMenu.b.findItem(R.id.navigation_download_again).setVisible(true);
        }
        // Menu choices are handled by DownloadListMenuClickListener, with the same item and
        // position.
        popupMenu.e = new DownloadListMenuClickListener(holder.this$0, item, position);
        // Shows the popup, which needs an anchor view
        if (!popupMenu.d.f()) {
            // Fails loudly instead of silently showing no menu.
            throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
        }
    }
}
