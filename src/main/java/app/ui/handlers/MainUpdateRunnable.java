/*
 * Refreshes the main screen's badge with DownloadQueue's count of active downloads, taken at the
 * moment the runnable runs rather than when it is created.
 */
package app.ui.handlers;

import app.download.DownloadQueue;

import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity;

public final class MainUpdateRunnable implements Runnable {
    public final MainActivity activity;

    @Override
    public final void run() {
        activity.updateBadge(DownloadQueue.countActive());
    }

    public MainUpdateRunnable(MainActivity activity) {
        this.activity = activity;
    }
}
