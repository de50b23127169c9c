/*
 * Starts the premium flow from the settings screen: each click logs an analytics event and then
 * asks the shared PremiumLauncher instance to launch from the preferences activity.
 */
package app.ui.handlers;

import android.view.View;

import app.files.FirebaseAnalyticsLogger;
import app.premium.PremiumLauncher;

import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.PreferencesActivity;

public final class PremiumSettingsClickListener implements View.OnClickListener {
    public final PreferencesActivity activity;

    @Override
    public final void onClick(View view) {
        FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickSettingsPremiumDesigned", null);
        PremiumLauncher.instance.launch(activity);
    }

    public PremiumSettingsClickListener(PreferencesActivity activity) {
        this.activity = activity;
    }
}
