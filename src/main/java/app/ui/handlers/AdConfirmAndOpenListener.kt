/*
 * Dialog click handler: when the shared confirmed flag is set and PremiumLauncher reports premium,
 * it starts AppConfig.DownloadConfig and then hides MainActivity's content layout on the UI
 * thread.
 */
package app.ui.handlers

import android.content.DialogInterface
import app.AppConfig
import app.premium.PremiumLauncher
import kotlin.jvm.internal.Ref
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity

class AdConfirmAndOpenListener(
    val confirmed: Ref.BooleanRef,
    private val activity: MainActivity) : DialogInterface.OnClickListener {
    // 如果确认
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (confirmed.element && PremiumLauncher.isPremium()) {
            AppConfig.DownloadConfig.start()
            activity.runOnUiThread(HideProgressRunnable(activity))
        }
    }
}
