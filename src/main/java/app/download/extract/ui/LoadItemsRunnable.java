/*
 * Refills the fragment's download list from the download queue, then, if the fragment is visible
 * and its binding exists, posts ShowAdsRunnable to the main thread after a 100 ms delay.
 */
package app.download.extract.ui;

import android.os.Handler;
import android.os.Looper;

import app.download.DownloadQueue;
import app.data.entity.FileEntity;

import java.util.List;

import timber.log.Timber;

public final class LoadItemsRunnable implements Runnable {
    public final DownloadFragment fragment;

    public LoadItemsRunnable(DownloadFragment downloadFragment) {
        this.fragment = downloadFragment;
    }

    @Override
    public final void run() {
        try {
            List<FileEntity> items = fragment.getDownloadItems();
            // Locks the list returned by getDownloadItems; UpdateItemStatusRunnable locks the list
            // from the same getter while it searches and edits one entry.
            synchronized (items) {
                fragment.getDownloadItems().clear();
                fragment.getDownloadItems().addAll(DownloadQueue.getDownloadQueue());
                if (fragment.isVisible() && fragment.binding != null) {
                    new Handler(Looper.getMainLooper()).postDelayed(new ShowAdsRunnable(fragment), 100L);
                }
            }
        } catch (Exception e) {
            // Any exception is only logged at debug level and never reaches the caller.
            Timber.d(e);
        }
    }
}
