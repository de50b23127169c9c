/*
 * Holds the top-level views of a screen with a toolbar, a RelativeLayout and a FrameLayout
 * container under a ConstraintLayout root. The constructor only assigns fields, with no inflation
 * or null checks.
 */
package app.binding;

import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

public final class FrameToolbarBinding {

    public final ConstraintLayout root;

    public final RelativeLayout contentLayout;

    public final FrameLayout container;

    public final Toolbar toolbar;

    public FrameToolbarBinding(ConstraintLayout root, RelativeLayout contentLayout,
            FrameLayout container, RelativeLayout frameToolbar, Toolbar toolbar) {
        this.root = root;

        this.contentLayout = contentLayout;

        this.container = container;

        this.toolbar = toolbar;
    }
}
