/*
 * Stores a ConstraintLayout root, a RelativeLayout and a text view as final fields. They are set
 * once by the constructor without checks, and no views are inflated or looked up.
 */
package app.binding;

import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Holds a text view and its RelativeLayout container.
 */
public final class LabelBinding {

    public final ConstraintLayout root;

    public final RelativeLayout contentLayout;

    public final AppCompatTextView textView;

    public LabelBinding(ConstraintLayout root, RelativeLayout contentLayout,
            AppCompatTextView textView) {
        this.root = root;

        this.contentLayout = contentLayout;

        this.textView = textView;
    }
}
