/*
 * Focus comes first, so the field already has it when FocusedViewRunnable runs. The selection at
 * the text's length puts the cursor after the last character, or at 0 for an empty field.
 */
package app.download.extract.ui

import android.content.DialogInterface
import androidx.appcompat.widget.AppCompatEditText
import app.files.FocusedViewRunnable

/**
 * Once the rename dialog shows, the name field takes the focus with the cursor at its end, and the
 * keyboard opens.
 */
class RenameDialogShowListener(private val editText: AppCompatEditText) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        editText.requestFocus()
        editText.setSelection(editText.text?.length ?: 0)
        FocusedViewRunnable(editText).run()
    }
}
