/*
 * Click handler that dismisses the AlertDialog held in a shared reference, so the dialog can be
 * built after the listener that closes it.
 */
package app.download.extract.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Ref;

public final class DismissDialogClickListener implements View.OnClickListener {
    public final Ref.ObjectRef<AlertDialog> dialog;

    public DismissDialogClickListener(Ref.ObjectRef<AlertDialog> dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // element must already hold the dialog when the click arrives, or this throws
        // NullPointerException.
        this.dialog.element.dismiss();
    }
}
