/*
 * Handles a click that stops a countdown and then either shows a short toast saying no rewarded ad
 * was found or asks the global ad controller to show the rewarded ad. The timer is cancelled
 * first. An analytics event is logged for each branch. On the show path the dialog holder and
 * activity go to a new AdEventSubscriber that receives the ad's events.
 */
package app.ui.handlers;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Toast;

import app.AppConfig;
import app.ads.AdController;
import app.files.FirebaseAnalyticsLogger;
import kotlin.jvm.internal.Ref;

import videodownloader.pinterest.video.download.pinterestdownloader.R;
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity;

public final class AdNotLoadedClickListener implements View.OnClickListener {
    public final CountDownTimer timer;
    public final MainActivity activity;
    /**
     * Passed on as the holder itself, not its current element, so AdEventSubscriber reads whatever
     * the holder contains when it uses it.
     */
    public final Ref.ObjectRef dialog;

    @Override
    public final void onClick(View view) {
        // Cancelled before anything else so the countdown stops ticking while the toast or ad is
        // on screen.
        timer.cancel();
        AdController adController = AppConfig.adController;
        // Rewarded ad is not loaded yet
        if (adController != null && !adController.isRewardedAdLoaded()) {
            String notFoundAdError = activity.getString(R.string.not_found_ad_error);
            Toast.makeText(activity.getApplicationContext(), notFoundAdError, Toast.LENGTH_SHORT).show();
            FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("showWatchAdNotLoadedFromNavigation", null);
        } else {
            FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("showWatchAdLoadedFromNavigation", null);
            // Re-reads the static field rather than reusing the earlier local, so it is
            // null-checked again before use.
            AdController rewardedAdController = AppConfig.adController;
            if (rewardedAdController != null) {
                rewardedAdController.showRewardedAd(activity, new AdEventSubscriber(dialog, activity));
            }
        }
    }

    public AdNotLoadedClickListener(CountDownTimer timer, MainActivity activity, Ref.ObjectRef dialog) {
        this.timer = timer;
        this.activity = activity;
        this.dialog = dialog;
    }
}
