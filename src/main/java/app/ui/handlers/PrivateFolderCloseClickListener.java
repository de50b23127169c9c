/*
 * Closes the private-folder login screen on click by finishing its activity, which returns to
 * whatever screen lies below it in the back stack.
 */
package app.ui.handlers;

import android.view.View;

import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.PrivateFolderLoginActivity;

public final class PrivateFolderCloseClickListener implements View.OnClickListener {
    public final PrivateFolderLoginActivity activity;

    @Override
    public final void onClick(View view) {
        activity.finish();
    }

    public PrivateFolderCloseClickListener(PrivateFolderLoginActivity activity) {
        this.activity = activity;
    }
}
