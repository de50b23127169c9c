/*
 * Gathers the views of one download-option row into public final fields, so code working on the
 * row reads them without further lookups. The constructor copies each argument into its field and
 * does nothing else: no lookup, no null check, no listener. Once built, the binding never changes
 * and holds no other state.
 */
package app.binding;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.card.MaterialCardView;

/**
 * View binding for {@code list_item_download_option.xml}; the adapter looks the views up itself.
 */
public final class DownloadOptionBinding {

    /**
     * The row's top view; the other views were passed in separately rather than found under it
     * here.
     */
    public final ConstraintLayout root;

    public final MaterialCardView cardViewPreview;

    public final AppCompatImageView imageViewDownload;

    public final AppCompatImageView imageViewFileType;

    public final AppCompatImageView imageViewItemPlayIcon;

    public final AppCompatImageView imageViewPlay;

    public final AppCompatImageView imageViewPreview;

    public final AppCompatTextView textViewDownloadOptionLabel;

    public final AppCompatTextView textViewDownloadOptionSize;

    public final AppCompatTextView textViewHD;

    /**
     * imageBarrier and linearLayoutContainerSizeAndHD are checked by the caller but not stored.
     */
    public DownloadOptionBinding(ConstraintLayout root, MaterialCardView cardViewPreview,
            Barrier imageBarrier, AppCompatImageView imageViewDownload,
            AppCompatImageView imageViewFileType, AppCompatImageView imageViewItemPlayIcon,
            AppCompatImageView imageViewPlay, AppCompatImageView imageViewPreview,
            LinearLayoutCompat linearLayoutContainerSizeAndHD,
            AppCompatTextView textViewDownloadOptionLabel,
            AppCompatTextView textViewDownloadOptionSize, AppCompatTextView textViewHD) {
        // A null argument is stored as null; any check has to happen before this call.
        this.root = root;

        this.cardViewPreview = cardViewPreview;

        this.imageViewDownload = imageViewDownload;

        this.imageViewFileType = imageViewFileType;

        this.imageViewItemPlayIcon = imageViewItemPlayIcon;

        this.imageViewPlay = imageViewPlay;

        this.imageViewPreview = imageViewPreview;

        this.textViewDownloadOptionLabel = textViewDownloadOptionLabel;

        this.textViewDownloadOptionSize = textViewDownloadOptionSize;

        this.textViewHD = textViewHD;
    }
}
