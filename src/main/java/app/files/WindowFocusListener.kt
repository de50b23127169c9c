/*
 * Waits for the window to gain focus once, then posts FocusedViewRunnable for the view if it holds
 * focus, and unregisters itself.
 */
package app.files

import android.view.View
import android.view.ViewTreeObserver

class WindowFocusListener(
    private val view: View
) : ViewTreeObserver.OnWindowFocusChangeListener {

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Focus loss returns early and keeps the listener registered until focus is gained.
        if (!hasFocus) return

        with(view) {
            if (isFocused) {
                post(FocusedViewRunnable(this))
            }
            // The qualified this is needed because inside with(view) plain this means the view.
            viewTreeObserver.removeOnWindowFocusChangeListener(this@WindowFocusListener)
        }
    }
}
