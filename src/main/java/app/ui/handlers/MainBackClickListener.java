/*
 * Makes a view click act like the system back button on the main screen by calling
 * MainActivity.onBackPressed, so the activity's own back handling runs.
 */
package app.ui.handlers;

import android.view.View;

import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity;

public final class MainBackClickListener implements View.OnClickListener {
    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        activity.onBackPressed();
    }

    public MainBackClickListener(MainActivity activity) {
        this.activity = activity;
    }
}
