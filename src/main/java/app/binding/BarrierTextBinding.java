/*
 * Holds an icon, a title and a description text view under a ConstraintLayout root so callers
 * reach them through final fields. The constructor only assigns its arguments and checks none of
 * them, so a null view stays null until a caller first uses it.
 */
package app.binding;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;

public final class BarrierTextBinding {

    public final ConstraintLayout root;

    public final AppCompatImageView iconView;

    public final AppCompatTextView titleText;

    public final AppCompatTextView descriptionText;

    public BarrierTextBinding(ConstraintLayout root, AppCompatTextView buttonInstall,
            Barrier imageBarrier, AppCompatImageView iconView,
            AppCompatTextView descriptionText, AppCompatTextView titleText) {
        this.root = root;

        this.iconView = iconView;

        this.titleText = titleText;

        this.descriptionText = descriptionText;
    }
}
