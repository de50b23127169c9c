/*
 * Binds one row of a list that shows an item in progress: a thumbnail, a menu icon, pause, resume
 * and stop icons, a progress bar and four text views under a ConstraintLayout root. Callers
 * normally get an instance from inflate, which inflates the row, looks each child up by ID in a
 * fixed order and passes them all to the constructor. If any lookup fails, inflate throws a
 * NullPointerException whose message carries the resource name of that ID. The constructor can
 * also be called directly with views the caller already holds, and it stores them unchecked.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.card.MaterialCardView;

import videodownloader.pinterest.video.download.pinterestdownloader.R;

public final class CardProgressBinding {

    public final ConstraintLayout root;

    public final AppCompatImageView thumbnailImage;

    public final AppCompatImageView menuIcon;

    public final AppCompatImageView pauseIcon;

    public final AppCompatImageView resumeIcon;

    public final AppCompatImageView stopIcon;

    public final ProgressBar progressBar;

    public final AppCompatTextView titleText;

    /**
     * Bound by inflate to the view with ID textViewStatus.
     */
    public final AppCompatTextView subtitleText;

    /**
     * Bound by inflate to the view with ID textViewProgress.
     */
    public final AppCompatTextView detailText;

    /**
     * Bound by inflate to the view with ID textViewSize.
     */
    public final AppCompatTextView footerText;

    public CardProgressBinding(ConstraintLayout root, MaterialCardView container,
            AppCompatImageView thumbnailImage, AppCompatImageView menuIcon, AppCompatImageView pauseIcon,
            AppCompatImageView resumeIcon, AppCompatImageView stopIcon, ProgressBar progressBar,
            AppCompatTextView titleText, AppCompatTextView subtitleText, AppCompatTextView detailText,
            AppCompatTextView footerText) {
        this.root = root;

        this.thumbnailImage = thumbnailImage;

        this.menuIcon = menuIcon;

        this.pauseIcon = pauseIcon;

        this.resumeIcon = resumeIcon;

        this.stopIcon = stopIcon;

        this.progressBar = progressBar;

        this.titleText = titleText;

        this.subtitleText = subtitleText;

        this.detailText = detailText;

        this.footerText = footerText;
    }

    /**
     * Inflates a row of {@code list_item_downloading.xml}: thumbnail, menu, pause, resume and stop
     * icons, progress bar, title, status, percentage and size. The first missing view is reported.
     */
    public static CardProgressBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The row is inflated unattached, so view is the layout's own root rather than parent, and
        // parent still supplies layout params. Attaching is done by hand below, which needs a
        // non-null parent whenever attachToParent is true.
        View view = inflater.inflate(R.layout.list_item_downloading, parent, false);
        if (attachToParent) {
            // Attaching happens before any lookup, so if a child is missing the row is already in
            // parent when the exception propagates.
            parent.addView(view);
        }
        // id always holds the ID of the most recent lookup, so when a lookup returns null and
        // control falls to the throw, id names that view. For example, if imageViewMenu is absent,
        // id is still R.id.imageViewMenu at the throw.
        int id = R.id.cardViewThumbnail;
        // Each lookup runs only when every earlier one succeeded, so at most one missing view is
        // ever reported.
        MaterialCardView container = view.findViewById(id);
        if (container != null) {
            id = R.id.imageViewItemImage;
            AppCompatImageView thumbnailImage = view.findViewById(id);
            if (thumbnailImage != null) {
                id = R.id.imageViewMenu;
                AppCompatImageView menuIcon = view.findViewById(id);
                if (menuIcon != null) {
                    id = R.id.imageViewPause;
                    AppCompatImageView pauseIcon = view.findViewById(id);
                    if (pauseIcon != null) {
                        id = R.id.imageViewResume;
                        AppCompatImageView resumeIcon = view.findViewById(id);
                        if (resumeIcon != null) {
                            id = R.id.imageViewStop;
                            AppCompatImageView stopIcon = view.findViewById(id);
                            if (stopIcon != null) {
                                id = R.id.progressBarDownload;
                                ProgressBar progressBar = view.findViewById(id);
                                if (progressBar != null) {
                                    id = R.id.textViewTitle;
                                    AppCompatTextView titleText = view.findViewById(id);
                                    if (titleText != null) {
                                        id = R.id.textViewStatus;
                                        AppCompatTextView subtitleText = view.findViewById(id);
                                        if (subtitleText != null) {
                                            id = R.id.textViewProgress;
                                            AppCompatTextView detailText = view.findViewById(id);
                                            if (detailText != null) {
                                                id = R.id.textViewSize;
                                                AppCompatTextView footerText = view.findViewById(id);
                                                if (footerText != null) {
                                                    // The cast requires the layout's root to be a
                                                    // ConstraintLayout; any other root type throws
                                                    // ClassCastException here instead of the
                                                    // missing-view error.
                                                    return new CardProgressBinding((ConstraintLayout) view,
                                                            container, thumbnailImage, menuIcon, pauseIcon,
                                                            resumeIcon, stopIcon, progressBar, titleText,
                                                            subtitleText, detailText, footerText);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName yields the full package:type/entry form, such as an id entry prefixed by
        // the app package, and throws Resources.NotFoundException if the ID is not a known
        // resource.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
