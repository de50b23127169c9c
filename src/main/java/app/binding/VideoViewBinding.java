/*
 * Binds a slide layout with a title, a description, an image view, a VideoView, a nested video
 * container and a placeholder view under a ConstraintLayout root. inflate checks that every
 * required ID exists before building anything, then looks each view up again to pass to the
 * constructor. The binding is therefore either complete or not created at all.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import videodownloader.pinterest.video.download.pinterestdownloader.R;

public final class VideoViewBinding {

    public final ConstraintLayout root;

    public final RelativeLayout contentLayout;

    /**
     * A ConstraintLayout nested inside root, bound to ID videoPlayerContainer.
     */
    public final ConstraintLayout videoContainer;

    public final AppCompatImageView imageView;

    public final AppCompatTextView titleText;

    public final AppCompatTextView descriptionText;

    public final VideoView videoView;

    public VideoViewBinding(ConstraintLayout root, RelativeLayout contentLayout,
            ConstraintLayout videoPlayerContainer, AppCompatImageView imageView,
            AppCompatTextView titleText, AppCompatTextView descriptionText,
            VideoView videoView, View placeholderView) {
        this.root = root;

        this.contentLayout = contentLayout;

        this.videoContainer = videoPlayerContainer;

        this.imageView = imageView;

        this.titleText = titleText;

        this.descriptionText = descriptionText;

        this.videoView = videoView;

        // placeholderView is declared below the constructor, but as a final field it must still be
        // assigned here exactly once.
        this.placeholderView = placeholderView;
    }

    /** Covers the video until the player is prepared. */
    public final View placeholderView;

    /**
     * Inflates {@code fragment_intro_slide.xml} without a parent. Reports the first missing view by
     * its name.
     */
    public static VideoViewBinding inflate(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_intro_slide, null, false);
        // Array order sets which view is reported when several are missing. With both imageView
        // and videoView absent, the loop stops at imageView, the third entry.
        int[] ids = {R.id.contentLayout, R.id.videoPlayerContainer, R.id.imageView,
                R.id.textViewTitle, R.id.textViewDescription, R.id.videoView, R.id.placeholderView};
        for (int id : ids) {
            // Only existence is checked here; the views are fetched again below, and nothing
            // changes the hierarchy in between, so the second lookups return the views already
            // found.
            if (view.findViewById(id) == null) {
                String missingId = view.getResources().getResourceName(id);
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
            }
        }
        // findViewById infers each return type from the constructor parameter, so a view of the
        // wrong class throws ClassCastException at this call. The root cast likewise requires a
        // ConstraintLayout.
        return new VideoViewBinding((ConstraintLayout) view, view.findViewById(R.id.contentLayout),
                view.findViewById(R.id.videoPlayerContainer), view.findViewById(R.id.imageView),
                view.findViewById(R.id.textViewTitle), view.findViewById(R.id.textViewDescription),
                view.findViewById(R.id.videoView), view.findViewById(R.id.placeholderView));
    }
}
