package app.downloads.list;

import android.view.View;

import app.data.entity.FileEntity;

/**
 * Forwards to onDelete (the row's delete icon), with the item and position fixed at
 * construction.
 */
public final class FolderItemActionListener implements View.OnClickListener {
    public final DownloadedItemAdapter adapter;
    public final FileEntity item;
    public final int position;

    public FolderItemActionListener(DownloadedItemAdapter adapter, FileEntity item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.getListener().onDelete(this.item, this.position);
    }
}
