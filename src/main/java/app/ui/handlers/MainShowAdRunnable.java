/*
 * Shows an interstitial ad over the main screen, passing a new ShowedInterstitialAnalytics to
 * receive its events; when the global ad controller is null it does nothing.
 */
package app.ui.handlers;

import app.AppConfig;
import app.ads.AdController;

import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity;

public final class MainShowAdRunnable implements Runnable {
    public final MainActivity activity;

    @Override
    public final void run() {
        AdController adController = AppConfig.adController;
        if (adController != null) {
            adController.showInterstitialAd(activity, new ShowedInterstitialAnalytics());
        }
    }

    public MainShowAdRunnable(MainActivity activity) {
        this.activity = activity;
    }
}
