/*
 * Handles the buttons of a login prompt dialog. The positive button opens the Instagram or
 * Facebook login web view through the fragment's activity-result launcher and logs which one was
 * opened. Any other button logs a cancel event. The platform is held in a shared Ref and read at
 * click time, so a value set after the listener was built is still seen.
 */
package app.download.extract.ui

import android.content.DialogInterface
import android.content.Intent
import app.downloader.model.Site
import app.downloader.model.WebSource
import app.files.FirebaseAnalyticsLogger.logEvent
import kotlin.jvm.internal.Ref
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.login_webviews.LoginFacebookWebViewActivity
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.login_webviews.LoginInstagramWebViewActivity

class LoginOptionClickListener(
    private val fragment: DownloadFragment,
    private val platform: Ref.ObjectRef<WebSource>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                // If the fragment has no launcher, a positive tap does nothing and logs nothing.
                fragment.permissionLauncher?.let {
                    // If the platform is neither Instagram nor Facebook, nothing is launched or
                    // logged.
                    if (platform.element == Site.INSTAGRAM.webSource) {
                        val intent =
                            Intent(
                                fragment.activity as MainActivity,
                                LoginInstagramWebViewActivity::class.java
                            )
                        it.launch(intent)
                        logEvent("clickOkOpenInstaLoginWebView")
                    } else if (platform.element == Site.FACEBOOK.webSource) {
                        val intent =
                            Intent(
                                fragment.activity as MainActivity,
                                LoginFacebookWebViewActivity::class.java
                            )
                        it.launch(intent)
                        logEvent("clickOkOpenFacebookLoginWebView")
                    }
                }
            }
            else -> {
                // Negative and neutral taps both log this same event, whichever platform was
                // chosen.
                logEvent("clickCancelOpenInstaLoginWebView")
            }
        }
    }
}
