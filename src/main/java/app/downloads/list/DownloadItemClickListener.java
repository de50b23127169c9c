/*
 * Click handler for one download-option row that passes its MediaItem and bound position to
 * onItemClick on the adapter's listener.
 */
package app.downloads.list;

import android.view.View;

import app.downloader.model.MediaItem;

public final class DownloadItemClickListener implements View.OnClickListener {
    public final DownloadOptionsAdapter adapter;
    public final MediaItem item;
    public final int position;

    public DownloadItemClickListener(DownloadOptionsAdapter adapter, MediaItem item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // The listener is fetched from the adapter on each click, so a listener set after binding
        // still receives it.
        this.adapter.getListener().onItemClick(this.item, this.position);
    }
}
