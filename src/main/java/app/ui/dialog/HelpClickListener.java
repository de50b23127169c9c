package app.ui.dialog;

import android.content.Intent;
import android.view.View;

import app.AppConfig;
import app.files.AnalyticsHolder;
import app.files.FirebaseAnalyticsLogger;

import com.google.firebase.analytics.FirebaseAnalytics;

import videodownloader.pinterest.video.download.pinterestdownloader.ui.appintro.HelpIntroActivity;

public final class HelpClickListener implements View.OnClickListener {
    public final DownloadDialogController fragment;

    public HelpClickListener(DownloadDialogController downloadDialogController) {
        this.fragment = downloadDialogController;
    }

    @Override
    public final void onClick(final View view) {
        DownloadDialogController fragment = this.fragment;
        Intent intent = new Intent(fragment.activity, HelpIntroActivity.class);
        // The "type" and "show_skip" keys must match what HelpIntroActivity reads.
        intent.putExtra("type", AppConfig.helpIntroType.getCode());
        intent.putExtra("show_skip", true);
        fragment.activity.startActivity(intent);
        // Logging comes after startActivity, so if starting the screen throws, no event is logged.
        // firebaseAnalyticWrapper must already be set.
        AnalyticsHolder logger = FirebaseAnalyticsLogger.firebaseAnalyticWrapper;
        FirebaseAnalytics firebaseAnalytics = logger.firebaseAnalytics;
        firebaseAnalytics.logEvent("extractResultClickHowTo", null);
    }
}
