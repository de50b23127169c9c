/*
 * Opens the overflow popup for a downloaded-file row. It finds the adapter through the holder,
 * builds the menu next to the row's menu icon, and chooses which entries show from the file's
 * location. Menu picks go to PopupMenuItemClickListener.
 */
package app.downloads.list;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import app.data.entity.FileEntity;
import videodownloader.pinterest.video.download.pinterestdownloader.R;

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
        // The adapter comes from the holder at click time and must be a DownloadedItemAdapter,
        // because its activity hosts the popup.
        DownloadedItemAdapter adapter = (DownloadedItemAdapter) holder.getBindingAdapter();
        AppCompatActivity activity = adapter.getActivity();
        PopupMenu popupMenu = new PopupMenu(activity, holder.getBinding().imageViewPopupMenu);
        popupMenu.getMenuInflater().inflate(R.menu.downloaded_item_popup_menu, popupMenu.getMenu());
        // A location of 0 offers move-to-private and 1 offers unlock. Any other value hides both.
        popupMenu.getMenu().findItem(R.id.navigation_move_to_private).setVisible(item.getLocation() == 0);
        popupMenu.getMenu().findItem(R.id.navigation_unlock_file).setVisible(item.getLocation() == 1);
        // Copy link is hidden for every file, whatever its location.
        popupMenu.getMenu().findItem(R.id.navigation_copy_link).setVisible(false);
        // The chosen entry is handled with the same item and position this listener was built
        // with.
        popupMenu.setOnMenuItemClickListener(new PopupMenuItemClickListener(adapter, item, position));
        // Shows the popup, which needs an anchor view (show() throws IllegalStateException without one)
        popupMenu.show();
    }
}
