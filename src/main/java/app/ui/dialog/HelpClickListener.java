/*
 * Click handler that opens the help intro screen on the controller's activity, passing the
 * configured help intro type code and a flag to show a skip button, then logs an analytics event.
 */
package app.ui.dialog;

import android.content.Intent;
import android.view.View;

import app.AppConfig;
import app.files.FirebaseAnalyticsLogger;

import videodownloader.pinterest.video.download.pinterestdownloader.ui.appintro.HelpIntroActivity;

public final class HelpClickListener implements View.OnClickListener {
    public final DownloadDialogController controller;

    public HelpClickListener(DownloadDialogController downloadDialogController) {
        this.controller = downloadDialogController;
    }

    @Override
    public final void onClick(final View view) {
        Intent intent = new Intent(controller.activity, HelpIntroActivity.class);
        intent.putExtra("type", AppConfig.helpIntroType.getCode());
        intent.putExtra("show_skip", true);
        // The event is logged after startActivity, so an exception from starting the activity
        // means it is never logged.
        controller.activity.startActivity(intent);
        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("extractResultClickHowTo", null);
    }
}
