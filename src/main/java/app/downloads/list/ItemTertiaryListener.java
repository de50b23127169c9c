package app.downloads.list;

import android.view.View;

import app.data.entity.FileEntity;

/**
 * Forwards to onResumeDownload (the row's resume icon), with the item and position fixed at
 * construction.
 */
public final class ItemTertiaryListener implements View.OnClickListener {
    public final DownloadListAdapter adapter;
    public final FileEntity item;
    public final int position;

    public ItemTertiaryListener(DownloadListAdapter adapter, FileEntity item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.listener.onResumeDownload(this.item, this.position);
    }
}
