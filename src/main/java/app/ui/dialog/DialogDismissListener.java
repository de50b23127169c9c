/*
 * Dismiss listener that forwards each dismissal of the dialog, however it is closed, to the
 * controller's dismissCallback, which must be set before the dialog closes.
 */
package app.ui.dialog;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final DownloadDialogController controller;

    public DialogDismissListener(DownloadDialogController downloadDialogController) {
        this.controller = downloadDialogController;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.controller.dismissCallback.onDismissed();
    }
}
