/*
 * Keeps a toolbar and a RecyclerView with their ConstraintLayout root as final fields, assigned
 * once by the constructor with no checks or view lookups.
 */
package app.binding;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

public final class ToolbarRecyclerBinding {

    public final ConstraintLayout root;

    public final RecyclerView recyclerView;

    public final Toolbar toolbar;

    public ToolbarRecyclerBinding(ConstraintLayout root,
            AppBarLayout appBar, RecyclerView recyclerView, Toolbar toolbar) {
        this.root = root;

        this.recyclerView = recyclerView;

        this.toolbar = toolbar;
    }
}
