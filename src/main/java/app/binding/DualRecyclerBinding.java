package app.binding;

import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds a search input with a clear icon, two buttons and two RecyclerViews.
 */
public final class DualRecyclerBinding {

    public final ConstraintLayout root;

    public final AppCompatButton buttonFirst;

    public final AppCompatButton buttonSecond;

    public final AppCompatEditText searchInput;

    public final AppCompatImageView clearIcon;

    public final RelativeLayout contentLayout;

    public final RecyclerView listView;

    public final RecyclerView secondaryListView;

    /**
     * listView and secondaryListView share a type, as do the two buttons, so argument order alone
     * decides which view each field gets. No argument is null-checked.
     */
    public DualRecyclerBinding(ConstraintLayout root, AppCompatButton buttonFirst,
            AppCompatButton buttonSecond, AppCompatEditText searchInput,
            AppCompatImageView clearIcon, RelativeLayout contentLayout,
            RecyclerView listView, RecyclerView secondaryListView,
            RelativeLayout headerLayout) {
        this.root = root;

        this.buttonFirst = buttonFirst;

        this.buttonSecond = buttonSecond;

        this.searchInput = searchInput;

        this.clearIcon = clearIcon;

        this.contentLayout = contentLayout;

        this.listView = listView;

        this.secondaryListView = secondaryListView;
    }
}
