/*
 * Bundles a toolbar, an action button and a FrameLayout container under a ConstraintLayout root.
 * Each field is final and set once by the constructor, which does no lookups or checks, so every
 * field refers to exactly the view the caller passed in.
 */
package app.binding;

import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.appbar.AppBarLayout;

public final class ButtonToolbarBinding {

    public final ConstraintLayout root;

    public final AppCompatButton button;

    public final FrameLayout container;

    public final Toolbar toolbar;

    public ButtonToolbarBinding(ConstraintLayout root, AppBarLayout appBar,
            AppCompatButton button, FrameLayout container, Toolbar toolbar) {
        this.root = root;

        this.button = button;

        this.container = container;

        this.toolbar = toolbar;
    }
}
