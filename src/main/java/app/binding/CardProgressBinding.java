package app.binding;

import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.card.MaterialCardView;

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
}
