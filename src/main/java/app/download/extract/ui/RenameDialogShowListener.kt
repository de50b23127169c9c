package app.download.extract.ui

import android.content.Context
import android.content.DialogInterface
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText

/**
 * Once the rename dialog shows, the name field takes the focus with the cursor at its end, and the
 * keyboard opens.
 */
class RenameDialogShowListener(private val editText: AppCompatEditText) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        editText.requestFocus()
        editText.setSelection(editText.text?.length ?: 0)
        val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }
}
