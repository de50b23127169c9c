/*
 * Media-player prepared callback for the intro video: it marks the fragment prepared, posts the
 * overlay swap to the UI thread, then sets looping and starts playback.
 */
package app.intro;

import android.app.Activity;
import android.media.MediaPlayer;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final CustomAppIntroFragment fragment;

    public PlayerPreparedListener(CustomAppIntroFragment customAppIntroFragment) {
        this.fragment = customAppIntroFragment;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        fragment.setPrepared(true);
        Activity activity = fragment.getActivity();
        // With no attached activity the overlay swap is skipped, but playback still starts.
        if (activity != null) {
            activity.runOnUiThread(new HideOverlayRunnable(fragment));
        }
        mediaPlayer.setLooping(true);
        fragment.binding.videoView.start();
    }
}
