/*
 * Holds a list screen's RecyclerView, a SwipeRefreshLayout and an empty-state text view under a
 * ConstraintLayout root. All are final and assigned once by the constructor without checks.
 */
package app.binding;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class RefreshableListBinding {

    public final ConstraintLayout root;

    public final RecyclerView recyclerView;

    public final SwipeRefreshLayout refreshLayout;

    public final AppCompatTextView emptyText;

    public RefreshableListBinding(ConstraintLayout root, RecyclerView recyclerView,
            SwipeRefreshLayout pullableLayout, AppCompatTextView emptyText) {
        this.root = root;

        this.recyclerView = recyclerView;

        // The third constructor argument, named pullableLayout there, becomes refreshLayout.
        this.refreshLayout = pullableLayout;

        this.emptyText = emptyText;
    }
}
