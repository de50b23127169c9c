/*
 * Shows a long toast from the you_earn_full_speed_opportunities string, formatted with
 * AppConfig.rewardCount, and then logs the rewardedWatchAdFromNavigation analytics event.
 */
package app.ui.handlers;

import android.content.Context;
import android.widget.Toast;

import app.AppConfig;
import app.files.FirebaseAnalyticsLogger;

import videodownloader.pinterest.video.download.pinterestdownloader.R;
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity;

public final class RewardedAdToastRunnable implements Runnable {
    public final MainActivity activity;

    @Override
    public final void run() {
        Context applicationContext = activity.getApplicationContext();
        // AppConfig.rewardCount is read when this runs and fills the string's format argument; the
        // toast itself uses the activity as its context.
        Toast.makeText(
                activity,
                applicationContext.getString(R.string.you_earn_full_speed_opportunities, AppConfig.rewardCount),
                Toast.LENGTH_LONG
        ).show();
        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("rewardedWatchAdFromNavigation", null);
    }

    public RewardedAdToastRunnable(MainActivity activity) {
        this.activity = activity;
    }
}
