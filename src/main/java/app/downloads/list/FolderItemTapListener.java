/*
 * Tap handler for a downloaded-file row that keeps the FileEntity and its bound position and
 * forwards both to onItemClick.
 */
package app.downloads.list;

import android.view.View;

import app.data.entity.FileEntity;

public final class FolderItemTapListener implements View.OnClickListener {
    public final DownloadedItemAdapter adapter;
    public final FileEntity item;
    public final int position;

    public FolderItemTapListener(DownloadedItemAdapter adapter, FileEntity item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // Nothing changes here; what the tap does is up to the adapter's current listener.
        this.adapter.getListener().onItemClick(this.item, this.position);
    }
}
