/*
 * Finds the row whose entity id matches the event's task and stores the new progress on that
 * entity. It redraws just that position when the fragment is visible and has a view.
 */
package app.download.extract.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.data.entity.FileEntity;
import app.downloader.model.DownloadProgressEvent;

import java.util.List;

import timber.log.Timber;

/**
 * Applies a progress event to its row of the downloading list, found by the entity id.
 */
public final class DownloadProgressRunnable implements Runnable {
    public final DownloadFragment fragment;
    public final DownloadProgressEvent event;

    public DownloadProgressRunnable(DownloadFragment downloadFragment, DownloadProgressEvent downloadProgressEvent) {
        this.fragment = downloadFragment;
        this.event = downloadProgressEvent;
    }

    @Override
    public final void run() {
        try {
            List<FileEntity> items = fragment.getDownloadItems();
            // The search and the update hold the list's monitor, which only keeps out code that
            // locks the same list.
            synchronized (items) {
                int index = -1;
                for (int i = 0; i < items.size(); i++) {
                    // Rows are matched by id, not by reference, so a different instance of the
                    // same entity still finds its row.
                    if (items.get(i).getId() == this.event.task.getId()) {
                        index = i;
                        break;
                    }
                }
                if (index < 0) {
                    return;
                }
                // The entity is updated even when nothing is drawn, so the list holds the current
                // value while the tab is hidden.
                items.get(index).setProgress(this.event.progress);
                if (fragment.isVisible() && fragment.binding != null) {
                    RecyclerView.Adapter<?> adapter = fragment.getDownloadAdapter();
                    if (adapter != null) {
                        adapter.notifyItemChanged(index);
                    }
                }
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }
}
