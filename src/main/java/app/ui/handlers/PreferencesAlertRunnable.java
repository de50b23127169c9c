/*
 * Shows an alert on the preferences screen whose title and message come from shared holders, with
 * one OK button handled by an AdConfirmClickListener that gets the success flag holder. The
 * holders are read when the runnable runs, so values set after construction but before running are
 * the ones displayed.
 */
package app.ui.handlers;

import android.app.Dialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Ref;

import videodownloader.pinterest.video.download.pinterestdownloader.R;
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.PreferencesActivity;

public final class PreferencesAlertRunnable implements Runnable {
    public final PreferencesActivity activity;
    public final Ref.ObjectRef title;
    public final Ref.ObjectRef message;
    public final Ref.BooleanRef success;

    @Override
    public final void run() {
        // A holder element that is not a String fails here with ClassCastException; a null element
        // gives a dialog without that text.
        String titleText = (String) title.element;
        String messageText = (String) message.element;
        // Only the button label comes from the application context; the builder takes the
        // activity, which supplies the dialog's window and theme.
        Context applicationContext = activity.getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleText);
        builder.setMessage(messageText);
        builder.setPositiveButton(applicationContext.getString(R.string.ok), new AdConfirmClickListener(success));
        Dialog dialog = builder.create();
        dialog.show();
    }

    public PreferencesAlertRunnable(PreferencesActivity activity, Ref.ObjectRef title, Ref.ObjectRef message, Ref.BooleanRef success) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.success = success;
    }
}
