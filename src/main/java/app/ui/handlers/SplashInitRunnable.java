/*
 * Runnable that starts the app configuration by calling AppConfig.INSTANCE.initialize with the
 * splash activity's application context.
 */
package app.ui.handlers;

import app.AppConfig;
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.SplashActivity;

public final class SplashInitRunnable implements Runnable {
    public final SplashActivity activity;

    public SplashInitRunnable(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AppConfig.INSTANCE.initialize(activity.getApplicationContext());
    }
}
