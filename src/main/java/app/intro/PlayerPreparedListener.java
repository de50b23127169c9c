package app.intro;

import android.app.Activity;
import android.media.MediaPlayer;

import app.binding.VideoViewBinding;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final CustomAppIntroFragment fragment;

    public PlayerPreparedListener(CustomAppIntroFragment customAppIntroFragment) {
        this.fragment = customAppIntroFragment;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        CustomAppIntroFragment fragment = this.fragment;
        // This is set before the activity check, so the flag is true even when the fragment is
        // detached.
        fragment.setPrepared(true);
        Activity activity = fragment.getActivity();
        if (activity != null) {
            // getActivity() is null once the fragment is detached. The overlay then stays, but
            // looping playback below still starts.
            activity.runOnUiThread(new HideOverlayRunnable(fragment));
        }
        mediaPlayer.setLooping(true);
        VideoViewBinding binding = fragment.binding;
        binding.videoView.start();
    }
}
