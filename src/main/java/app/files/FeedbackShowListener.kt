/*
 * Gives the feedback field focus once its dialog is on screen and then asks for the keyboard. The
 * keyboard request waits, through a listener, for the window to gain focus if it has not already.
 */
package app.files

import android.content.DialogInterface
import androidx.appcompat.widget.AppCompatEditText

/**
 * Focuses the feedback field when the dialog shows and opens the keyboard for it, at once if the
 * window already has the focus, else when it gets it (WindowFocusListener).
 */
class FeedbackShowListener(private val editText: AppCompatEditText) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        editText.requestFocus()
        if (editText.hasWindowFocus()) {
            // The request is posted so it runs after the current frame; if requestFocus was
            // refused, no keyboard is asked for.
            if (editText.isFocused) editText.post(FocusedViewRunnable(editText))
        } else {
            editText.viewTreeObserver.addOnWindowFocusChangeListener(WindowFocusListener(editText))
        }
    }
}
