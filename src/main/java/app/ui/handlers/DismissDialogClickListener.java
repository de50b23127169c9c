/*
 * Closes a dialog from a view click, cancelling its countdown first; the dialog is read from the
 * shared holder at click time, so the holder must contain an AlertDialog by then.
 */
package app.ui.handlers;

import android.os.CountDownTimer;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Ref;

public final class DismissDialogClickListener implements View.OnClickListener {
    public final CountDownTimer timer;
    public final Ref.ObjectRef dialog;

    @Override
    public final void onClick(View view) {
        timer.cancel();
        ((AlertDialog) dialog.element).dismiss();
    }

    public DismissDialogClickListener(CountDownTimer timer, Ref.ObjectRef dialog) {
        this.timer = timer;
        this.dialog = dialog;
    }
}
