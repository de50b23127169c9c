/*
 * Shows one install button and, on tap, opens the store listing of the package read once in
 * onCreate from the remote config's new_app object.
 */
package videodownloader.pinterest.video.download.pinterestdownloader.ui.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import app.AppConfig
import videodownloader.pinterest.video.download.pinterestdownloader.R

/**
 * Asks the user to install the new app named by the config ("new_app": "package_name") and opens
 * its store page.
 */
class InstallNewAppActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_install_new_app)
        val newAppPackage = AppConfig.remoteConfig?.optJSONObject("new_app")?.optString("package_name")
        findViewById<Button>(R.id.buttonInstallNewApp).setOnClickListener {
            try {
                // The market: link opens the Play Store app. When nothing handles it,
                // startActivity throws and the web store page opens instead.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$newAppPackage")))
            } catch (e: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$newAppPackage")))
            }
        }
    }
}
