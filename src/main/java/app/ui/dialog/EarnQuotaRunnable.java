package app.ui.dialog;

import android.content.Context;
import android.widget.Toast;

import app.AppConfig;
import app.files.FirebaseAnalyticsLogger;

import videodownloader.pinterest.video.download.pinterestdownloader.R;

/**
 * Tells the user they earned free quota and must tap download again. It does not start the
 * download itself.
 */
public final class EarnQuotaRunnable implements Runnable {
    public final DownloadDialogController controller;

    public EarnQuotaRunnable(DownloadDialogController downloadDialogController) {
        this.controller = downloadDialogController;
    }

    @Override
    public final void run() {
        Context applicationContext = controller.activity.getApplicationContext();
        // quotaReward (the quota a rewarded ad adds) is the only format argument, so the string
        // resource should take exactly one placeholder.
        String message = applicationContext.getString(R.string.you_earn_free_quota_please_click_download_again, AppConfig.INSTANCE.getQuotaReward());
        // The toast is shown on the activity, so the controller's activity must be non-null here.
        Toast.makeText(controller.activity, message, Toast.LENGTH_LONG).show();
        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("rewardedWatchAdInfoDialogEarnQuota", null);
    }
}
