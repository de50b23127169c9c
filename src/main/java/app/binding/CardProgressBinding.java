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

/**
 * Holds five icons, a progress bar and four text views of a card layout.
 */
public final class CardProgressBinding {

    public final ConstraintLayout root;

    public final AppCompatImageView iconFirst;

    public final AppCompatImageView iconSecond;

    public final AppCompatImageView iconThird;

    public final AppCompatImageView iconFourth;

    public final AppCompatImageView iconFifth;

    public final ProgressBar progressBar;

    public final AppCompatTextView titleText;

    public final AppCompatTextView subtitleText;

    public final AppCompatTextView detailText;

    public final AppCompatTextView footerText;

    /**
     * Parameter names differ from field names: iconView, rightIconView, iconView1, iconView2 and
     * iconView3 become iconFirst through iconFifth, textView becomes detailText, and footTextView
     * becomes footerText.
     */
    public CardProgressBinding(ConstraintLayout root, MaterialCardView container,
            AppCompatImageView iconView, AppCompatImageView rightIconView, AppCompatImageView iconView1,
            AppCompatImageView iconView2, AppCompatImageView iconView3, ProgressBar progressBar,
            AppCompatTextView titleText, AppCompatTextView subtitleText, AppCompatTextView textView,
            AppCompatTextView footTextView) {
        this.root = root;

        this.iconFirst = iconView;

        this.iconSecond = rightIconView;

        this.iconThird = iconView1;

        this.iconFourth = iconView2;

        this.iconFifth = iconView3;

        this.progressBar = progressBar;

        this.titleText = titleText;

        this.subtitleText = subtitleText;

        this.detailText = textView;

        this.footerText = footTextView;
    }

    /**
     * Inflates a row of {@code list_item_downloading.xml}: thumbnail, menu, pause, resume and stop
     * icons, progress bar, title, status, percentage and size. The first missing view is reported.
     */
    public static CardProgressBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View view = inflater.inflate(R.layout.list_item_downloading, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        int id = R.id.cardViewThumbnail;
        MaterialCardView container = view.findViewById(id);
        if (container != null) {
            id = R.id.imageViewItemImage;
            AppCompatImageView iconView = view.findViewById(id);
            if (iconView != null) {
                id = R.id.imageViewMenu;
                AppCompatImageView rightIconView = view.findViewById(id);
                if (rightIconView != null) {
                    id = R.id.imageViewPause;
                    AppCompatImageView iconView1 = view.findViewById(id);
                    if (iconView1 != null) {
                        id = R.id.imageViewResume;
                        AppCompatImageView iconView2 = view.findViewById(id);
                        if (iconView2 != null) {
                            id = R.id.imageViewStop;
                            AppCompatImageView iconView3 = view.findViewById(id);
                            if (iconView3 != null) {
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
                                            AppCompatTextView textView = view.findViewById(id);
                                            if (textView != null) {
                                                id = R.id.textViewSize;
                                                AppCompatTextView footTextView = view.findViewById(id);
                                                if (footTextView != null) {
                                                    return new CardProgressBinding((ConstraintLayout) view,
                                                            container, iconView, rightIconView, iconView1,
                                                            iconView2, iconView3, progressBar, titleText,
                                                            subtitleText, textView, footTextView);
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
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
