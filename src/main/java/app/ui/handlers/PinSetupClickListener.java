/*
 * Confirms the private folder PIN setup. On click it reads the recovery text from the activity's
 * second input. If that text is not empty, it stores the activity's pin and the recovery text in
 * the shared preferences, hides the keyboard, and shows a reminder dialog whose OK button runs
 * PinChangedDialogListener.
 */
package app.ui.handlers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import app.binding.PinCodeBinding;
import app.files.KeyboardUtils;
import app.files.SocialAccountKt;
import videodownloader.pinterest.video.download.pinterestdownloader.R;
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.PrivateFolderLoginActivity;

public final class PinSetupClickListener implements View.OnClickListener {
    public final PrivateFolderLoginActivity activity;

    public PinSetupClickListener(PrivateFolderLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        PinCodeBinding binding = activity.binding;
        String recoveryText = String.valueOf(binding.inputSecond.getText());
        // The pin is only saved together with a non-empty recovery text
        if (recoveryText.length() != 0) {
            // The pin comes from the activity's pin field, not from an input of this binding.
            String pin = activity.pin;
            SharedPreferences prefs = SocialAccountKt.prefs;
            // Two editors are used, one per key. Each apply() updates the in-memory preferences at
            // once and writes to disk in the background.
            SharedPreferences.Editor pinEditor = prefs.edit();
            pinEditor.putString("private_folder_pin", pin);
            pinEditor.apply();
            SharedPreferences.Editor recoveryTextEditor = prefs.edit();
            recoveryTextEditor.putString("recovery_text_for_private_folder_pin", recoveryText);
            recoveryTextEditor.apply();
            AppCompatEditText editTextRecoveryText = activity.binding.inputSecond;
            // The keyboard for the recovery field is hidden before the dialog appears.
            KeyboardUtils.hideKeyboard(activity, editTextRecoveryText);
            String title = activity.getString(R.string.important);
            String message = activity.getString(R.string.dont_forget_your_pin_warning_message);
            Context applicationContext = activity.getApplicationContext();
            // The dialog is built on the activity, which an AlertDialog needs for its window,
            // while the button label is read through the application context.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            // What happens after the reminder is left to PinChangedDialogListener.
            PinChangedDialogListener okListener = new PinChangedDialogListener(activity);
            builder.setPositiveButton(applicationContext.getString(R.string.ok), okListener);
            Dialog dialog = builder.create();
            dialog.show();
        }
    }
}
