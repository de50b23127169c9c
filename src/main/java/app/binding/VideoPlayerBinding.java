/*
 * Pairs a ConstraintLayout root with a JzvdStd view stored as videoPlayer, both final and set once
 * by the constructor.
 */
package app.binding;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.jzvd.JzvdStd;

public final class VideoPlayerBinding {

    public final ConstraintLayout root;

    public final JzvdStd videoPlayer;

    public VideoPlayerBinding(ConstraintLayout root, JzvdStd videoPlayer) {
        this.root = root;

        this.videoPlayer = videoPlayer;
    }
}
