/*
 * A Runnable that asks the input method manager to show the keyboard for one view, using
 * SHOW_IMPLICIT so the request is not marked as user-initiated.
 */
package app.files

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Shows the soft keyboard for a view that has the focus.
 */
class FocusedViewRunnable(private val view: View) : Runnable {
    override fun run() {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
