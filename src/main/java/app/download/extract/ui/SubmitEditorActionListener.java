/*
 * Editor-action handler for the search field that turns the keyboard's search action into a click
 * on the extract button, so both paths run the same click listener.
 */
package app.download.extract.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.binding.DualRecyclerBinding;

public final class SubmitEditorActionListener implements TextView.OnEditorActionListener {
    public final DownloadFragment fragment;

    public SubmitEditorActionListener(DownloadFragment downloadFragment) {
        this.fragment = downloadFragment;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            DualRecyclerBinding binding = this.fragment.binding;
            binding.extractButton.performClick();
            // Returning true consumes the search action; any other action id returns false and
            // keeps the default handling.
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }
}
