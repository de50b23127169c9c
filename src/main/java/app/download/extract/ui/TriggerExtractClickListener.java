/*
 * Click handler that turns a tap on the view it is attached to into a programmatic click on the
 * fragment's extract button, reusing that button's listener.
 */
package app.download.extract.ui;

import android.view.View;

import app.binding.DualRecyclerBinding;

public final class TriggerExtractClickListener implements View.OnClickListener {
    public final DownloadFragment fragment;

    public TriggerExtractClickListener(DownloadFragment downloadFragment) {
        this.fragment = downloadFragment;
    }

    @Override
    public final void onClick(View view) {
        DualRecyclerBinding binding = this.fragment.binding;
        binding.extractButton.performClick();
    }
}
