/*
 * Compares the recovery text typed on the private-folder login screen with the value stored in
 * shared preferences and, when they match, shows the stored PIN in an alert. A wrong entry gets a
 * long toast, while an empty field is ignored with no feedback. The alert's OK button is handled
 * by a PrivateFolderLoginDialogListener for the same activity.
 */
package app.ui.handlers;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.files.SocialAccountKt;

import videodownloader.pinterest.video.download.pinterestdownloader.R;
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.PrivateFolderLoginActivity;

public final class PrivateFolderPinClickListener implements View.OnClickListener {
    public final PrivateFolderLoginActivity activity;

    @Override
    public final void onClick(View view) {
        // String.valueOf turns a null Editable into the text "null" rather than throwing, so the
        // length check below never sees null.
        String recoveryValue = String.valueOf(activity.binding.inputFirst.getText());
        boolean isFieldEmpty = recoveryValue.length() == 0;
        if (!isFieldEmpty) {
            String recoveryTextForPrivatePin =
                    SocialAccountKt.prefs.getString("recovery_text_for_private_folder_pin", null);
            // When no recovery text has been stored the lookup returns null and equals is false,
            // so every entry counts as wrong.
            boolean isRightRecovery = recoveryValue.equals(recoveryTextForPrivatePin);
            if (!isRightRecovery) {
                String wrongRecoveryTextPleaseTryAgain =
                        activity.getString(R.string.wrong_recovery_text_please_try_again);
                Toast.makeText(activity, wrongRecoveryTextPleaseTryAgain, Toast.LENGTH_LONG).show();
            } else {
                // Correct recovery text: show the stored PIN
                String entitledText = activity.getString(R.string.your_pin);
                // A missing PIN is shown as the text "null", since String.valueOf converts the
                // null lookup result.
                String pin = String.valueOf(SocialAccountKt.prefs.getString("private_folder_pin", null));
                Context contextWrapper = activity.getApplicationContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(entitledText);
                builder.setMessage(pin);
                builder.setPositiveButton(
                        contextWrapper.getString(R.string.ok),
                        new PrivateFolderLoginDialogListener(
                                activity
                        )
                );
                Dialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    public PrivateFolderPinClickListener(PrivateFolderLoginActivity activity) {
        this.activity = activity;
    }
}
