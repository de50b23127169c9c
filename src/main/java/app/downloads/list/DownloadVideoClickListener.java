/*
 * Click handler for a download-option row that routes by media format, with the item, adapter and
 * position fixed when the row is bound.
 */
package app.downloads.list;

import android.view.View;

import app.downloader.model.MediaItem;
import app.downloader.model.MediaKind;

/**
 * Sends video items to onPlayClick and every other type to onItemClick.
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
        // Formats match by their integer codes, not by object identity. An item whose format code
        // equals VIDEO's code goes to playback, and any other code falls through to onItemClick.
        if (this.item.getFormat().getCode() == MediaKind.VIDEO.getFormat().getCode()) {
            this.adapter.getListener().onPlayClick(this.item, this.position);
        } else {
            this.adapter.getListener().onItemClick(this.item, this.position);
        }
    }
}
