package app.downloads.list;

import android.view.View;

import app.downloader.model.MediaItem;
import app.downloader.model.MediaKind;

/**
 * Sends video items to onVideoClicked and every other type to onItemClicked.
 */
public final class DownloadVideoClickListener implements View.OnClickListener {
    public final MediaItem item;
    public final DownloadOptionsAdapter adapter;
    public final int position;

    public DownloadVideoClickListener(MediaItem item, DownloadOptionsAdapter adapter, int position) {
        this.item = item;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // Compares type codes, not object identity.
        if (this.item.type.code == MediaKind.VIDEO.getType().code) {
            this.adapter.listener.onVideoClicked(this.item, this.position);
        } else {
            this.adapter.listener.onItemClicked(this.item, this.position);
        }
    }
}
