/*
 * Dialog click handler that calls unlock on PrivateFolderLoginActivity for every button, since
 * which is not checked.
 */
package app.ui.handlers

import android.content.DialogInterface
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.PrivateFolderLoginActivity

class PrivateFolderLoginDialogListener(private val loginActivity: PrivateFolderLoginActivity) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        loginActivity.unlock()
    }
}
