package app.ui.handlers;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity;

/**
 * Keeps a reference to the activity and declares no methods of its own.
 */
public final class MainNavigationListener implements BottomNavigationView.b {
    public final MainActivity activity;

    public MainNavigationListener(MainActivity activity) {
        this.activity = activity;
    }
}
