/*
 * Activity-result callback that reruns the fragment's download-URL extraction, with argument true,
 * only when the launched activity returns RESULT_OK; cancel and every other result code are
 * ignored.
 */
package app.download.extract.ui;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class DownloadResultCallback implements ActivityResultCallback<ActivityResult> {
    public final DownloadFragment fragment;

    public DownloadResultCallback(DownloadFragment downloadFragment) {
        this.fragment = downloadFragment;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            this.fragment.performExtractDownloadUrls(true);
        }
    }
}
