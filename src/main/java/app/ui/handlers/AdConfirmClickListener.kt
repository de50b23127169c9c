package app.ui.handlers

import android.content.DialogInterface
import app.AppConfig
import app.premium.PremiumLauncher
import kotlin.jvm.internal.Ref

class AdConfirmClickListener(val confirmed: Ref.BooleanRef) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Starts only when the user confirmed and PremiumLauncher reports premium; otherwise
        // the click does nothing.
        if (confirmed.element && PremiumLauncher.isPremium()) {
            AppConfig.DownloadConfig.start()
        }
    }
}
