package app.intro;

import android.net.Uri;

import java.io.File;

import timber.log.Timber;

/**
 * Points the fragment's video view at a cached file path. If the file is not there yet, nothing
 * happens.
 */
public final class LoadVideoRunnable implements Runnable {
    public final String cacheFilePath;
    public final CustomAppIntroFragment fragment;

    public LoadVideoRunnable(String cacheFilePath, CustomAppIntroFragment customAppIntroFragment) {
        this.cacheFilePath = cacheFilePath;
        this.fragment = customAppIntroFragment;
    }

    @Override
    public final void run() {
        // Any exception here goes to Timber.d and is not propagated to the caller.
        try {
            // Only load the tutorial video once it has been cached on disk
            if (new File(cacheFilePath).exists()) {
                fragment.binding.videoView.setVideoURI(Uri.parse(cacheFilePath));
                fragment.binding.videoView.requestFocus();
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }
}
