/*
 * Switches the private-folder login screen to its first layout: the second and third layouts are
 * hidden, the first is shown, and the keyboard is then opened for its input field.
 */
package app.ui.handlers;

import android.view.View;

import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.PrivateFolderLoginActivity;

public final class RecoveryFieldClickListener implements View.OnClickListener {
    public final PrivateFolderLoginActivity activity;

    @Override
    public final void onClick(View view) {
        activity.binding.layoutSecond.setVisibility(View.GONE);
        activity.binding.layoutThird.setVisibility(View.GONE);
        activity.binding.layoutFirst.setVisibility(View.VISIBLE);
        activity.autoOpenPinViewKeyboard(activity.binding.inputFirst);
    }

    public RecoveryFieldClickListener(PrivateFolderLoginActivity activity) {
        this.activity = activity;
    }
}
