/*
 * Shows an alert on the main screen whose title and message come from shared holders, with one OK
 * button handled by an AdConfirmAndOpenListener that gets the success flag holder and the
 * activity. The holders are read when the runnable runs, not when it is constructed.
 */
package app.ui.handlers;

import android.app.Dialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Ref;

import videodownloader.pinterest.video.download.pinterestdownloader.R;
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity;

public final class ShowAlertRunnable implements Runnable {
    public final MainActivity activity;
    public final Ref.ObjectRef title;
    public final Ref.ObjectRef message;
    public final Ref.BooleanRef success;

    @Override
    public final void run() {
        // A holder element that is not a String fails here with ClassCastException; a null element
        // leaves that part of the dialog empty.
        String titleText = (String) title.element;
        String messageText = (String) message.element;
        Context applicationContext = activity.getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleText);
        builder.setMessage(messageText);
        // Unlike the preferences-screen alert, the OK listener here also receives the activity
        // along with the success holder.
        builder.setPositiveButton(applicationContext.getString(R.string.ok), new AdConfirmAndOpenListener(success, activity));
        Dialog dialog = builder.create();
        dialog.show();
    }

    public ShowAlertRunnable(MainActivity activity, Ref.ObjectRef title, Ref.ObjectRef message, Ref.BooleanRef success) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.success = success;
    }
}
