/*
 * Applies one download event to the fragment's download list. For any status other than cancelled
 * or downloaded it finds the entry whose URL matches the event's task, sets its status, and
 * redraws only that row. For cancelled or downloaded it reloads the whole list from the download
 * queue and redraws everything. The adapter is notified only while the fragment is visible and its
 * binding exists.
 */
package app.download.extract.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.download.DownloadQueue;
import app.downloader.model.DownloadEvent;
import app.downloader.model.DownloadStatus;
import app.data.entity.FileEntity;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public final class UpdateItemStatusRunnable implements Runnable {
    public final DownloadEvent event;
    public final DownloadFragment fragment;

    public UpdateItemStatusRunnable(DownloadEvent downloadEvent, DownloadFragment downloadFragment) {
        this.event = downloadEvent;
        this.fragment = downloadFragment;
    }

    @Override
    public final void run() {
        try {
            // Statuses are compared by their integer codes, not by enum identity.
            if (event.status.getCode() != DownloadStatus.CANCELLED.getCode() && event.status.getCode() != DownloadStatus.DOWNLOADED.getCode()) {
                List<FileEntity> items = fragment.getDownloadItems();
                synchronized (items) {
                    try {
                        // Find the list entry that belongs to this download
                        int index = 0;
                        Iterator<FileEntity> iterator = fragment.getDownloadItems().iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                // With no match index becomes -1, so get(-1) below throws and the
                                // inner catch logs it without changing any entry.
                                index = -1;
                                break;
                            }
                            // Objects.equals treats two null URLs as equal; the first matching
                            // entry wins, e.g. a match at the third entry leaves index 2.
                            if (Objects.equals(iterator.next().getUrl(), event.task.getUrl())) {
                                break;
                            }
                            index++;
                        }
                        fragment.getDownloadItems().get(index).setStatus(event.status.getCode());
                        if (fragment.isVisible() && fragment.binding != null) {
                            RecyclerView.Adapter<?> adapter = fragment.getDownloadAdapter();
                            if (adapter != null) {
                                adapter.notifyItemChanged(index);
                            }
                        }
                    } catch (Exception e) {
                        Timber.d(e);
                    }
                }
            } else {
                // Finished or cancelled: reload the whole list
                fragment.getDownloadItems().clear();
                fragment.getDownloadItems().addAll(DownloadQueue.getDownloadQueue());
                if (fragment.isVisible() && fragment.binding != null) {
                    RecyclerView.Adapter<?> adapter = fragment.getDownloadAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }
}
