/*
 * Inflates a dialog layout with a watch-ad button, a "no" text view and a description, and binds
 * them to final fields. inflate looks up the three children in that order. It returns a binding
 * when all exist and otherwise throws a NullPointerException naming the first missing ID.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import videodownloader.pinterest.video.download.pinterestdownloader.R;

/**
 * View binding for {@code dialog_view_download_quota_watch_ad.xml}
 */
public final class WatchAdDialogBinding {

    public final ConstraintLayout root;

    public final AppCompatButton watchAdButton;

    public final AppCompatTextView noButtonText;

    public final AppCompatTextView descriptionText;

    public WatchAdDialogBinding(ConstraintLayout root, AppCompatButton watchAdButton,
            AppCompatTextView noButtonText, AppCompatTextView descriptionText) {
        this.root = root;

        this.watchAdButton = watchAdButton;

        this.noButtonText = noButtonText;

        this.descriptionText = descriptionText;
    }

    public static WatchAdDialogBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so the root's layout_ attributes are not applied until the
        // caller places the view.
        View view = inflater.inflate(R.layout.dialog_view_download_quota_watch_ad, null, false);
        // Set only on failure branches, each of which records the ID whose lookup returned null.
        int id;
        AppCompatButton watchAdButton = view.findViewById(R.id.buttonWatchAd);
        if (watchAdButton != null) {
            AppCompatTextView noButtonText = view.findViewById(R.id.textViewButtonNo);
            if (noButtonText != null) {
                AppCompatTextView descriptionText = view.findViewById(R.id.textViewDescription);
                if (descriptionText != null) {
                    // The cast requires the layout root to be a ConstraintLayout; otherwise
                    // ClassCastException is thrown.
                    return new WatchAdDialogBinding((ConstraintLayout) view, watchAdButton,
                            noButtonText, descriptionText);
                }
                // Reached when the button and the "no" text exist but the description does not.
                id = R.id.textViewDescription;
            }
            else {
                // For example, if buttonWatchAd is found but textViewButtonNo is not, control
                // lands here, the description is never looked up, and the message ends in
                // id/textViewButtonNo.
                id = R.id.textViewButtonNo;
            }
        }
        else {
            id = R.id.buttonWatchAd;
        }
        // getResourceName throws Resources.NotFoundException for an ID that does not resolve,
        // which would replace the intended message.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
