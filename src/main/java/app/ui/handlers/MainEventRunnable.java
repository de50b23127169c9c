/*
 * Applies one download event to the main screen: a DOWNLOADED status triggers onDownloadComplete,
 * then the badge is refreshed with DownloadQueue's active count. Any exception is logged at debug
 * level and swallowed, so a failure never leaves run.
 */
package app.ui.handlers;

import app.download.DownloadQueue;
import app.downloader.model.DownloadEvent;
import app.downloader.model.DownloadStatus;
import timber.log.Timber;

import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity;

public final class MainEventRunnable implements Runnable {
    public final DownloadEvent event;
    public final MainActivity activity;

    @Override
    public final void run() {
        try {
            if (event.status.getCode() == DownloadStatus.DOWNLOADED.getCode()) {
                activity.onDownloadComplete();
            }
            activity.updateBadge(DownloadQueue.countActive());
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public MainEventRunnable(DownloadEvent event, MainActivity activity) {
        this.event = event;
        this.activity = activity;
    }
}
