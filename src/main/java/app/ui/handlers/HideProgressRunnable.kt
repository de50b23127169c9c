/*
 * Must run on the UI thread because it hides MainActivity's content layout, then it posts a
 * PremiumBoughtEvent to the default EventBus for its subscribers.
 */
package app.ui.handlers

import android.view.View
import app.downloader.model.PremiumBoughtEvent
import org.greenrobot.eventbus.EventBus
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity

class HideProgressRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        activity.binding.contentLayout.visibility = View.GONE
        EventBus.getDefault().post(PremiumBoughtEvent())
    }
}
