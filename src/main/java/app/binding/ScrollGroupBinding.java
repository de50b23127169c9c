/*
 * Collects the views of a scrolling screen into final fields: an icon, title and subtitle, a
 * RecyclerView, an action button, a divider, a RelativeLayout and three ConstraintLayout Groups.
 * Nothing here inflates or looks views up. The constructor assigns from its arguments in order,
 * and callers must pass views from one hierarchy so that the Groups act on the other fields.
 */
package app.binding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

/**
 * Holds a scrolling screen whose root is a NestedScrollView rather than a ConstraintLayout. Three
 * Group fields, progressViewGroup, resultGroup and buttonGroup, let callers show or hide several
 * views at once.
 */
public final class ScrollGroupBinding {

    public final NestedScrollView scrollRoot;

    public final AppCompatButton button;

    /**
     * Setting a Group's visibility applies it to every view the Group references, so callers
     * toggle the three Groups instead of individual views.
     */
    public final Group progressViewGroup;

    public final Group resultGroup;

    public final Group buttonGroup;

    public final AppCompatImageView iconView;

    public final RelativeLayout contentLayout;

    public final RecyclerView recyclerView;

    public final AppCompatTextView titleText;

    public final AppCompatTextView subtitleText;

    /**
     * Typed as plain View, so any view class in the layout can fill this slot.
     */
    public final View divider;

    /**
     * Parameter order decides the mapping. The three Groups are adjacent arguments five to seven,
     * titleText is the twelfth and subtitleText the fourteenth, so the same-typed text views are
     * easy to swap unnoticed.
     */
    public ScrollGroupBinding(NestedScrollView scrollRoot, Barrier barrier, AppCompatButton button, MaterialCardView cardView,
            Group progressViewGroup, Group resultGroup, Group buttonGroup, AppCompatImageView iconView, RelativeLayout scrollableContentLayout,
            ProgressBar progressBar, RecyclerView recyclerView, AppCompatTextView titleText, AppCompatTextView progressText,
            AppCompatTextView subtitleText, View divider) {
        this.scrollRoot = scrollRoot;

        this.button = button;

        this.progressViewGroup = progressViewGroup;

        this.resultGroup = resultGroup;

        this.buttonGroup = buttonGroup;

        this.iconView = iconView;

        // Receives the argument named scrollableContentLayout.
        this.contentLayout = scrollableContentLayout;

        this.recyclerView = recyclerView;

        this.titleText = titleText;

        this.subtitleText = subtitleText;

        this.divider = divider;
    }
}
