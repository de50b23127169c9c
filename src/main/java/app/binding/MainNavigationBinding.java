/*
 * Holds the top-level views of a screen with a toolbar, a bottom navigation bar, a FrameLayout and
 * a RelativeLayout under a ConstraintLayout root. The constructor assigns each argument to the
 * matching final field in parameter order and performs no lookups or null checks.
 */
package app.binding;

import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class MainNavigationBinding {

    public final ConstraintLayout root;

    public final RelativeLayout contentLayout;

    public final BottomNavigationView bottomNavigation;

    public final FrameLayout fragmentContainer;

    public final Toolbar toolbar;

    public MainNavigationBinding(ConstraintLayout root, RelativeLayout contentLayout,
            BottomNavigationView bottomNavigation, FrameLayout fragmentContainer,
            Toolbar toolbar) {
        this.root = root;

        this.contentLayout = contentLayout;

        this.bottomNavigation = bottomNavigation;

        this.fragmentContainer = fragmentContainer;

        this.toolbar = toolbar;
    }
}
