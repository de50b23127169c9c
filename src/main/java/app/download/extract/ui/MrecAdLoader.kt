/*
 * Hides the container when MREC ads are off. Otherwise the ad controller, if there is one, puts
 * the ad into it.
 */
package app.download.extract.ui

import android.view.View
import android.widget.RelativeLayout
import app.AppConfig

/**
 * Shows the MREC ad in a container: the extract dialog's while it is open, and the download tab's
 * again once the dialog is dismissed (the ad view lives in one container at a time).
 */
class MrecAdLoader(private val fragment: DownloadFragment) {

    fun showMrec(container: RelativeLayout) {
        // A detached fragment has no activity; then nothing changes.
        val activity = fragment.activity ?: return
        if (!AppConfig.showMrec) {
            container.visibility = View.GONE
            return
        }
        AppConfig.adController?.showMrec(activity, container)
    }

    /** Called by the extract dialog's DialogDismissListener. */
    fun onDismissed() {
        // A hidden tab does not take the ad back.
        if (fragment.isVisible) {
            showMrec(fragment.binding.contentLayout)
        }
    }
}
