/*
 * Handles a tap on a family-app list row: it logs the tapped app's short name to Firebase
 * Analytics, then checks whether the app's package is on the device. An installed app is launched;
 * otherwise its store page opens.
 */
package app.ui.handlers

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import app.downloads.list.FamilyAppsAdapter
import app.files.FirebaseAnalyticsLogger
import org.json.JSONObject
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.FamilyAppsActivity

class FamilyAppClickListener(private val activity: FamilyAppsActivity) : FamilyAppsAdapter.FamilyAppClickListener {
    override fun onAppClick(item: JSONObject, position: Int) {
        activity.apply {
            val params = Bundle().apply {
                // Spaces are stripped, so a short_name of "My App" is logged as "MyApp"; a missing
                // key throws JSONException.
                this.putString("app_name", item.getString("short_name").replace(" ", ""))
            }
            FirebaseAnalyticsLogger.firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                "clickFamilyAppInFamily", params)
            val context = applicationContext
            val packageName = item.getString("package_name")

            // 检测本地是否安装该应用
            val isInstalled = try {
                context.packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: Exception) {
                false
            }
            if (!isInstalled) {
                // 未安装
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                } catch (e: Exception) {
                    // Reached when no app handles the market scheme, so the store page opens over
                    // https instead.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                }
            } else {
                // 已安装
                val intent = context.packageManager.getLaunchIntentForPackage(packageName)
                (intent?.apply {
                    // A null launch intent, such as for a package with no launcher activity, shows
                    // a toast instead.
                    context.startActivity(this)
                } ?: Toast.makeText(context, "No application installed", Toast.LENGTH_SHORT).show())
            }
        }
    }
}
