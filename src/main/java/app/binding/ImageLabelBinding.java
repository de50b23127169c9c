/*
 * Pairs an icon and a label text view with their ConstraintLayout root. The constructor parameters
 * authIcon and authName are stored as iconView and labelText without checks.
 */
package app.binding;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

public final class ImageLabelBinding {

    public final ConstraintLayout root;

    public final AppCompatImageView iconView;

    public final AppCompatTextView labelText;

    public ImageLabelBinding(ConstraintLayout root, AppCompatImageView authIcon,
            AppCompatTextView authName) {
        this.root = root;

        this.iconView = authIcon;

        this.labelText = authName;
    }
}
