package app.ui.dialog;

import android.content.Context;
import android.widget.Toast;

import app.AppConfig;
import app.files.AnalyticsHolder;
import app.files.FirebaseAnalyticsLogger;

import com.google.firebase.analytics.FirebaseAnalytics;

import videodownloader.pinterest.video.download.pinterestdownloader.R;

/**
 * Tells the user they earned free quota and must tap download again. It does not start the
 * download itself.
 */
public final class EarnQuotaRunnable implements Runnable {
    public final DownloadDialogController fragment;

    public EarnQuotaRunnable(DownloadDialogController downloadDialogController) {
        this.fragment = downloadDialogController;
    }

    @Override
    public final void run() {
        DownloadDialogController fragment = this.fragment;
        Context applicationContext = fragment.activity.getApplicationContext();
        Object[] formatArgs = new Object[1];
        // quotaReward (the quota a rewarded ad adds) is the only format argument, so the string
        // resource should take exactly one placeholder.
        formatArgs[0] = AppConfig.INSTANCE.getQuotaReward();
        String message = applicationContext.getString(R.string.you_earn_free_quota_please_click_download_again, formatArgs);
        // The toast is shown on the activity, so the fragment's activity must be non-null here.
        Toast.makeText(fragment.activity, message, Toast.LENGTH_LONG).show();
        AnalyticsHolder logger = FirebaseAnalyticsLogger.firebaseAnalyticWrapper;
        FirebaseAnalytics firebaseAnalytics = logger.firebaseAnalytics;
        firebaseAnalytics.logEvent("rewardedWatchAdInfoDialogEarnQuota", null);
    }
}
