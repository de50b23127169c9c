/*
 * Maps bottom-navigation selections to the main screen's two fragments, hiding or showing the
 * support action bar before each switch.
 */
package app.ui.handlers;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import videodownloader.pinterest.video.download.pinterestdownloader.R;
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity;

/**
 * Switches the main screen's tabs. The download tab has no action bar (DownloadFragment hides it);
 * the downloaded tab shows it, with its menu.
 */
public final class MainNavigationListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    public final MainActivity activity;

    public MainNavigationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Null when the activity has no support action bar, hence the checks in both branches.
        ActionBar actionBar = activity.getSupportActionBar();
        int id = item.getItemId();
        if (id == R.id.navigation_download) {
            if (actionBar != null) {
                actionBar.hide();
            }
            activity.showFragment(activity.getDownloadFragment());
            // Returning true tells the bottom navigation bar to mark this item as selected.
            return true;
        }
        if (id == R.id.navigation_downloaded) {
            if (actionBar != null) {
                actionBar.show();
            }
            activity.showFragment(activity.getDownloadedItemsFragment());
            return true;
        }
        // Any other item id is ignored, and returning false leaves the bar's current selection
        // unchanged.
        return false;
    }
}
