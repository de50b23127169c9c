/*
 * Copies the text of the clipboard's first item into the link field and moves the cursor to its
 * end.
 */
package app.download.extract.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

/**
 * Paste button: puts the clipboard's text into the link field. Extraction starts from the
 * download button.
 */
public final class PasteUrlClickListener implements View.OnClickListener {
    public final DownloadFragment fragment;

    public PasteUrlClickListener(DownloadFragment downloadFragment) {
        this.fragment = downloadFragment;
    }

    @Override
    public final void onClick(View view) {
        ClipboardManager clipboard = (ClipboardManager) this.fragment.requireActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // An empty clipboard, or a first item holding no text, leaves the field untouched.
        if (clip == null || clip.getItemCount() < 1 || clip.getItemAt(0).getText() == null) {
            return;
        }
        String text = clip.getItemAt(0).getText().toString();
        // setText replaces whatever was typed before, rather than inserting at the cursor.
        this.fragment.binding.searchInput.setText(text);
        // The cursor goes after the last pasted character, for example at 24 for a 24-character
        // link.
        this.fragment.binding.searchInput.setSelection(text.length());
    }
}
