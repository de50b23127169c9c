/*
 * Key listener for the exit bottom sheet: a back key press-down closes the sheet and finishes
 * MainActivity, but only while activity.canExit is true.
 */
package app.ui.handlers

import android.content.DialogInterface
import android.view.KeyEvent
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity

class BackPressExitListener(private val activity: MainActivity) :
    DialogInterface.OnKeyListener {
    override fun onKey(
        dialog: DialogInterface?, keyCode: Int,
        event: KeyEvent?
    ): Boolean {
        if (event != null) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (activity.canExit) {
                        activity.backpressExitBottomSheetDialog!!.dismiss()
                        activity.finish()
                    }
                }
            }
        }
        // Always returns false, so the event stays unconsumed and the dialog's default key
        // handling still runs.
        return false
    }
}
