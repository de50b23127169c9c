/*
 * Dialog click handler that ends PrivateFolderLoginActivity after the PIN step. The activity's
 * action string chooses the path: change_pin shows a success toast, anything else opens the
 * private downloaded-files screen.
 */
package app.ui.handlers

import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.PrivateFolderDownloadedFilesActivity
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.PrivateFolderLoginActivity

class PinChangedDialogListener(private val loginActivity: PrivateFolderLoginActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (loginActivity.action == "change_pin") {
            val successMessage = loginActivity.getString(R.string.change_pin_success_message)
            Toast.makeText(loginActivity, successMessage, Toast.LENGTH_LONG).show()
            loginActivity.finish()
        }else {
            // Any other action value, including null, opens PrivateFolderDownloadedFilesActivity
            // before finishing, so back does not return to the login screen.
            val intent = Intent(loginActivity, PrivateFolderDownloadedFilesActivity::class.java)
            loginActivity.startActivity(intent)
            loginActivity.finish()
        }
    }
}
