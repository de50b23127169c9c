package app.downloads.list;

import android.view.View;

import e.b.i.l0;

import app.data.entity.FileEntity;
import videodownloader.pinterest.video.download.pinterestdownloader.R;

/**
 * Opens the popup menu for a downloaded file, anchored on the row's menu button.
 */
public final class FolderItemMenuListener implements View.OnClickListener {
    public final DownloadedItemAdapter.DownloadedItemHolder holder;
    public final FileEntity item;
    public final int position;

    public FolderItemMenuListener(DownloadedItemAdapter.DownloadedItemHolder holder, FileEntity item, int position) {
        this.holder = holder;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        DownloadedItemAdapter.DownloadedItemHolder holder = this.holder;
        FileEntity item = this.item;
        int position = this.position;
        e.b.c.h_2 activity = holder.this$0.activity;
        l0 popupMenu = new l0(activity, holder.binding.buttonMenu);
        new e.b.h.f_2(activity).inflate(R.menu.downloaded_item_popup_menu, popupMenu.b);
        // A lockState of 0 offers move-to-private and 1 offers unlock. Any other value hides both.
        popupMenu.b.findItem(R.id.navigation_move_to_private).setVisible(item.lockState == 0);
        popupMenu.b.findItem(R.id.navigation_unlock_file).setVisible(item.lockState == 1);
        // Copy-link is always hidden in this menu.
        popupMenu.b.findItem(R.id.navigation_copy_link).setVisible(false);
        popupMenu.e = new DownloadedItemMenuClickListener(holder.this$0, item, position);
        // Shows the popup, which needs an anchor view
        if (!popupMenu.d.f()) {
            // Fails loudly instead of silently showing no menu.
            throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
        }
    }
}
