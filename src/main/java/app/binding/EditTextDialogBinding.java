/*
 * Inflates a small layout with two edit texts and a description text view and binds them to final
 * fields. inflate checks the children in order editText, editTextLarge, textViewDescription, and
 * either returns a complete binding or throws a NullPointerException naming the first ID not
 * found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import videodownloader.pinterest.video.download.pinterestdownloader.R;

/**
 * View binding for {@code dialog_content_edit_text.xml}
 */
public final class EditTextDialogBinding {

    public final LinearLayout root;

    public final AppCompatEditText editText;

    public final AppCompatEditText editTextLarge;

    public final AppCompatTextView descriptionText;

    public EditTextDialogBinding(LinearLayout root, AppCompatEditText editText,
            AppCompatEditText editTextLarge, AppCompatTextView descriptionText) {
        this.root = root;

        this.editText = editText;

        this.editTextLarge = editTextLarge;

        this.descriptionText = descriptionText;
    }

    public static EditTextDialogBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the root's layout_ attributes have no parent LayoutParams to
        // apply to; whoever adds the view later decides its size.
        View view = inflater.inflate(R.layout.dialog_content_edit_text, null, false);
        // Set only on the failure branches, each of which records the ID whose lookup returned
        // null.
        int id;
        AppCompatEditText editText = view.findViewById(R.id.editText);
        if (editText != null) {
            AppCompatEditText editTextLarge = view.findViewById(R.id.editTextLarge);
            if (editTextLarge != null) {
                AppCompatTextView textViewDescription = view.findViewById(R.id.textViewDescription);
                if (textViewDescription != null) {
                    // The cast requires the layout root to be a LinearLayout; otherwise
                    // ClassCastException is thrown.
                    return new EditTextDialogBinding((LinearLayout) view, editText, editTextLarge,
                            textViewDescription);
                }
                // Reached when both edit texts exist but the description is missing, so the
                // message names textViewDescription.
                id = R.id.textViewDescription;
            }
            else {
                // Reached when editText exists but editTextLarge does not; the description is
                // never looked up in this case.
                id = R.id.editTextLarge;
            }
        }
        else {
            id = R.id.editText;
        }
        // getResourceName can itself throw Resources.NotFoundException if the ID does not resolve,
        // which replaces the intended message.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
