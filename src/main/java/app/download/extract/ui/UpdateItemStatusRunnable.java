package app.download.extract.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.download.DownloadQueue;
import app.downloader.model.DownloadEvent;
import app.downloader.model.DownloadStatus;
import app.files.model.FileEntity;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Applies a download event to the item list. In-progress states update one row; finished or
 * cancelled states reload the whole list.
 */
public final class UpdateItemStatusRunnable implements Runnable {
    public final DownloadEvent event;
    public final DownloadFragment fragment;

    public UpdateItemStatusRunnable(DownloadEvent downloadEvent, DownloadFragment downloadFragment) {
        this.event = downloadEvent;
        this.fragment = downloadFragment;
    }

    @Override
    public final void run() {
        DownloadEvent event = this.event;
        DownloadFragment fragment = this.fragment;
        try {
            // Statuses are compared by code, so different values sharing a code count as the same.
            if (event.status.getCode() != DownloadStatus.CANCELLED.getCode() && event.status.getCode() != DownloadStatus.DOWNLOADED.getCode()) {
                List<FileEntity> items = fragment.items;
                synchronized (items) {
                    try {
                        // Find the list entry that belongs to this download
                        int index = 0;
                        Iterator<FileEntity> iterator = fragment.items.iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                index = -1;
                                break;
                            }
                            if (Objects.equals(iterator.next().url, event.task.url)) {
                                break;
                            }
                            index++;
                        }
                        // The status is stored as its int code, not as the enum.
                        fragment.items.get(index).downloadStatus = event.status.getCode();
                        if (fragment.isVisible() && fragment.binding != null) {
                            RecyclerView.e_2 adapter = fragment.downloadAdapter;
                            if (adapter != null) {
                                // The adapter is told only the matched index, and only while the
                                // fragment is visible and has a binding.
                                adapter.d(index);
                            }
                        }
                    } catch (Exception e) {
                        o.a.a.d.d(e);
                    }
                }
            } else {
                // Finished or cancelled: reload the whole list
                fragment.items.clear();
                fragment.items.addAll(DownloadQueue.loadItems());
                if (fragment.isVisible() && fragment.binding != null) {
                    RecyclerView.e_2 adapter = fragment.downloadAdapter;
                    if (adapter != null) {
                        adapter.a_4.b();
                    }
                }
            }
        } catch (Exception e) {
            o.a.a.d.d(e);
        }
    }
}
