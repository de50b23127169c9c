/*
 * Inflates the downloaded-file row and wraps the root and its nine child views in one immutable
 * binding. inflate looks each view up by id in a fixed chain and calls the constructor only when
 * all nine are found. Any gap ends in a NullPointerException that names the missing id. The
 * constructor just stores what it is given, so a binding built by hand skips those checks.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import videodownloader.pinterest.video.download.pinterestdownloader.R;

/**
 * View binding for {@code list_item_downloaded.xml}
 */
public final class ListItemDownloadedBinding {

    public final ConstraintLayout root;

    public final AppCompatImageView imageViewDelete;

    public final AppCompatImageView imageViewFileType;

    public final AppCompatImageView imageViewItemImage;

    public final AppCompatImageView imageViewPlay;

    public final AppCompatImageView imageViewPopupMenu;

    public final AppCompatImageView imageViewShowInfo;

    public final AppCompatTextView textViewDuration;

    public final AppCompatTextView textViewFileSize;

    public final AppCompatTextView textViewTitle;

    /**
     * Stores the arguments as they are; inflate is the path that guarantees none of them is null.
     */
    public ListItemDownloadedBinding(ConstraintLayout root, AppCompatImageView imageViewDelete,
            AppCompatImageView imageViewFileType, AppCompatImageView imageViewItemImage,
            AppCompatImageView imageViewPlay, AppCompatImageView imageViewPopupMenu,
            AppCompatImageView imageViewShowInfo, AppCompatTextView textViewDuration,
            AppCompatTextView textViewFileSize, AppCompatTextView textViewTitle) {
        this.root = root;

        this.imageViewDelete = imageViewDelete;

        this.imageViewFileType = imageViewFileType;

        this.imageViewItemImage = imageViewItemImage;

        this.imageViewPlay = imageViewPlay;

        this.imageViewPopupMenu = imageViewPopupMenu;

        this.imageViewShowInfo = imageViewShowInfo;

        this.textViewDuration = textViewDuration;

        this.textViewFileSize = textViewFileSize;

        this.textViewTitle = textViewTitle;
    }

    /**
     * Inflates a row for parent; the views are looked up in id order and the first missing one is
     * reported.
     */
    public static ListItemDownloadedBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attach set to false and adding the row by hand returns the row itself
        // rather than parent, which the cast to ConstraintLayout below needs.
        View view = inflater.inflate(R.layout.list_item_downloaded, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true. The row is attached before any
            // lookup, so it stays in parent even if a lookup then throws.
            parent.addView(view);
        }
        // id always holds the id looked up last, so when the chain falls through it names the view
        // that was missing.
        int id = R.id.imageViewDelete;
        AppCompatImageView imageViewDelete = view.findViewById(id);
        if (imageViewDelete != null) {
            id = R.id.imageViewFileType;
            AppCompatImageView imageViewFileType = view.findViewById(id);
            if (imageViewFileType != null) {
                id = R.id.imageViewItemImage;
                AppCompatImageView imageViewItemImage = view.findViewById(id);
                if (imageViewItemImage != null) {
                    id = R.id.imageViewPlay;
                    AppCompatImageView imageViewPlay = view.findViewById(id);
                    if (imageViewPlay != null) {
                        id = R.id.imageViewPopupMenu;
                        AppCompatImageView imageViewPopupMenu = view.findViewById(id);
                        if (imageViewPopupMenu != null) {
                            id = R.id.imageViewShowInfo;
                            AppCompatImageView imageViewShowInfo = view.findViewById(id);
                            if (imageViewShowInfo != null) {
                                id = R.id.textViewDuration;
                                AppCompatTextView textViewDuration = view.findViewById(id);
                                if (textViewDuration != null) {
                                    id = R.id.textViewFileSize;
                                    AppCompatTextView textViewFileSize = view.findViewById(id);
                                    if (textViewFileSize != null) {
                                        id = R.id.textViewTitle;
                                        AppCompatTextView textViewTitle = view.findViewById(id);
                                        if (textViewTitle != null) {
                                            // The layout's root has to be a ConstraintLayout, or
                                            // this cast throws ClassCastException.
                                            return new ListItemDownloadedBinding((ConstraintLayout) view,
                                                    imageViewDelete, imageViewFileType,
                                                    imageViewItemImage, imageViewPlay,
                                                    imageViewPopupMenu, imageViewShowInfo,
                                                    textViewDuration, textViewFileSize,
                                                    textViewTitle);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: if imageViewPlay is absent, the three earlier lookups succeed and id ends as
        // R.id.imageViewPlay. getResourceName gives the package:type/entry form, so the message
        // ends in id/imageViewPlay.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
