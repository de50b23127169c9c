/*
 * Hides the intro's placeholder view and shows the video container; PlayerPreparedListener runs it
 * on the UI thread because it changes view visibility.
 */
package app.intro;

import android.view.View;

public final class HideOverlayRunnable implements Runnable {
    public final CustomAppIntroFragment fragment;

    public HideOverlayRunnable(CustomAppIntroFragment customAppIntroFragment) {
        this.fragment = customAppIntroFragment;
    }

    @Override
    public final void run() {
        fragment.binding.placeholderView.setVisibility(View.GONE);
        fragment.binding.videoContainer.setVisibility(View.VISIBLE);
    }
}
