package app.binding;

import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Holds a VideoView with its title, description and image. root and videoContainer are both
 * ConstraintLayout, so swapped arguments still compile. videoPlayerContainer is stored as
 * videoContainer.
 */
public final class VideoViewBinding {

    public final ConstraintLayout root;

    public final RelativeLayout contentLayout;

    public final ConstraintLayout videoContainer;

    public final AppCompatImageView imageView;

    public final AppCompatTextView titleText;

    public final AppCompatTextView descriptionText;

    public final VideoView videoView;

    public VideoViewBinding(ConstraintLayout root, RelativeLayout contentLayout,
            ConstraintLayout videoPlayerContainer, AppCompatImageView imageView,
            AppCompatTextView titleText, AppCompatTextView descriptionText,
            VideoView videoView) {
        this.root = root;

        this.contentLayout = contentLayout;

        this.videoContainer = videoPlayerContainer;

        this.imageView = imageView;

        this.titleText = titleText;

        this.descriptionText = descriptionText;

        this.videoView = videoView;
    }
}
