/*
 * Holds the views of a screen with a text input, paste and extract buttons, a paste icon, a
 * RelativeLayout and two RecyclerViews, all under a ConstraintLayout root. Nothing here inflates
 * or looks views up. The constructor stores its arguments into final fields, so the binding never
 * changes after it is built.
 */
package app.binding;

import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

public final class DualRecyclerBinding {

    public final ConstraintLayout root;

    public final AppCompatButton extractButton;

    public final AppCompatButton pasteButton;

    public final AppCompatEditText searchInput;

    public final AppCompatImageView pasteIcon;

    public final RelativeLayout contentLayout;

    public final RecyclerView familyAppsList;

    public final RecyclerView downloadingList;

    /**
     * familyAppsList and downloadingList share a type, as do the two buttons, so argument order alone
     * decides which view each field gets. No argument is null-checked.
     */
    public DualRecyclerBinding(ConstraintLayout root, AppCompatButton extractButton,
            AppCompatButton pasteButton, AppCompatEditText searchInput,
            AppCompatImageView pasteIcon, RelativeLayout contentLayout,
            RecyclerView familyAppsList, RecyclerView downloadingList,
            RelativeLayout headerLayout) {
        // Fields are assigned in the same order as the parameters, so when adding a view, the
        // parameter list, the field and this assignment must be kept in step.
        this.root = root;

        this.extractButton = extractButton;

        this.pasteButton = pasteButton;

        this.searchInput = searchInput;

        this.pasteIcon = pasteIcon;

        this.contentLayout = contentLayout;

        this.familyAppsList = familyAppsList;

        this.downloadingList = downloadingList;
    }
}
