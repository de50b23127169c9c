/*
 * Inflates a dialog layout showing an app icon, an app name, a description, an install button and
 * a close icon, and binds them to final fields. inflate looks up the children in order install
 * button, icon, close icon, name and description. Each lookup runs only if the previous one
 * succeeded. On the first null it records that ID and throws a NullPointerException naming it,
 * otherwise it builds the binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import videodownloader.pinterest.video.download.pinterestdownloader.R;

/**
 * View binding for {@code dialog_view_other_app_ad.xml}
 */
public final class OtherAppAdBinding {

    public final ConstraintLayout root;

    public final AppCompatButton installAppButton;

    public final AppCompatImageView appIconView;

    /**
     * An image view, bound by inflate to imageViewCloseDialog; the caller attaches the dismiss
     * handling.
     */
    public final AppCompatImageView closeButton;

    public final AppCompatTextView appNameText;

    public OtherAppAdBinding(ConstraintLayout root, AppCompatButton installAppButton,
            AppCompatImageView appIconView, AppCompatImageView closeButton,
            AppCompatTextView appNameText, AppCompatTextView appDescriptionText) {
        this.root = root;

        this.installAppButton = installAppButton;

        this.appIconView = appIconView;

        this.closeButton = closeButton;

        this.appNameText = appNameText;
    }

    public static OtherAppAdBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the root's layout_ attributes are not applied until the
        // view is placed somewhere.
        View view = inflater.inflate(R.layout.dialog_view_other_app_ad, null, false);
        // Assigned only on the failure branches; the successful path returns before it is read.
        int id;
        AppCompatButton installAppButton = view.findViewById(R.id.buttonInstallApp);
        if (installAppButton != null) {
            AppCompatImageView appIconView = view.findViewById(R.id.imageViewAppIcon);
            if (appIconView != null) {
                AppCompatImageView closeButton = view.findViewById(R.id.imageViewCloseDialog);
                if (closeButton != null) {
                    AppCompatTextView appNameText = view.findViewById(R.id.textViewAppName);
                    if (appNameText != null) {
                        // textViewDescription must be found for inflate to succeed, even though it
                        // is the last view checked.
                        AppCompatTextView appDescriptionText = view.findViewById(R.id.textViewDescription);
                        if (appDescriptionText != null) {
                            // The cast requires the layout root to be a ConstraintLayout; another
                            // root type throws ClassCastException.
                            return new OtherAppAdBinding((ConstraintLayout) view, installAppButton,
                                    appIconView, closeButton, appNameText, appDescriptionText);
                        }
                        // Reached when every other view exists but the description is missing.
                        id = R.id.textViewDescription;
                    }
                    else {
                        id = R.id.textViewAppName;
                    }
                }
                else {
                    // For example, with the icon present but the close view absent, control lands
                    // here and the message ends in id/imageViewCloseDialog; name and description
                    // are never looked up.
                    id = R.id.imageViewCloseDialog;
                }
            }
            else {
                id = R.id.imageViewAppIcon;
            }
        }
        else {
            id = R.id.buttonInstallApp;
        }
        // getResourceName throws Resources.NotFoundException if the ID does not resolve, which
        // would hide the intended message.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
