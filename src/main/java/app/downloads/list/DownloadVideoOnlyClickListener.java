/*
 * Click handler that starts playback for video rows only, passing the item and its bound position
 * to onPlayClick on the adapter's listener.
 */
package app.downloads.list;

import android.view.View;

import app.downloader.model.MediaItem;
import app.downloader.model.MediaKind;

public final class DownloadVideoOnlyClickListener implements View.OnClickListener {
    public final MediaItem item;
    public final DownloadOptionsAdapter adapter;
    public final int position;

    public DownloadVideoOnlyClickListener(MediaItem item, DownloadOptionsAdapter adapter, int position) {
        this.item = item;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // Formats are compared by integer code. When the code differs from VIDEO's, the click does
        // nothing.
        if (this.item.getFormat().getCode() == MediaKind.VIDEO.getFormat().getCode()) {
            this.adapter.getListener().onPlayClick(this.item, this.position);
        }
    }
}
