/*
 * Posts the URL shared into MainActivity as an OpenUrlEvent on the default EventBus for any
 * subscriber, then logs an analytics event. The URL is read when run, and a null URL skips both
 * steps.
 */
package app.ui.handlers;

import org.greenrobot.eventbus.EventBus;

import app.downloader.model.OpenUrlEvent;
import app.files.FirebaseAnalyticsLogger;

import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity;

public final class OpenShareIntentRunnable implements Runnable {
    public final MainActivity activity;

    @Override
    public final void run() {
        String shareUrl = activity.shareUrl;
        if (shareUrl != null) {
            EventBus.getDefault().post(new OpenUrlEvent(shareUrl));
            FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("openFromShareIntent", null);
        }
    }

    public OpenShareIntentRunnable(MainActivity activity) {
        this.activity = activity;
    }
}
