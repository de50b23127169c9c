package app.binding;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Holds an icon and two text views under a ConstraintLayout root.
 */
public final class BarrierTextBinding {

    public final ConstraintLayout root;

    public final AppCompatImageView iconView;

    public final AppCompatTextView titleText;

    public final AppCompatTextView descriptionText;

    /**
     * Parameters are renamed on store: permissionButton becomes iconView, permissionAuthorization
     * (textViewName) becomes titleText, and permissionName (textViewDescription) becomes
     * descriptionText.
     */
    public BarrierTextBinding(ConstraintLayout root, AppCompatTextView headerText,
            Barrier itemIconBarrier, AppCompatImageView permissionButton,
            AppCompatTextView permissionName, AppCompatTextView permissionAuthorization) {
        this.root = root;

        this.iconView = permissionButton;

        this.titleText = permissionAuthorization;

        this.descriptionText = permissionName;
    }
}
