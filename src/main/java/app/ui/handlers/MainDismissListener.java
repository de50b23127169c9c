/*
 * Resets MainActivity's dialogShowing flag to false whenever the dialog this listener is attached
 * to is dismissed, whether by a button, back press or cancel.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity;

public final class MainDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        activity.dialogShowing = false;
    }

    public MainDismissListener(MainActivity activity) {
        this.activity = activity;
    }
}
