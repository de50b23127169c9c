/*
 * Checks both family-app lists against AppConfig.familyApps, a JSON array whose entries carry
 * name, description, package_name and show_in_main. The row inside the download tab shows only
 * entries flagged show_in_main, while FamilyAppsActivity, opened from the toolbar menu, shows them
 * all. Clicks are judged by Robolectric's record of started activities, and drainStarted empties
 * that record first so the next read is the click's own intent. Each test destroys the activities
 * it builds, and showFamilyApps is set back in finally.
 */
package app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.FamilyAppsActivity
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity

@RunWith(RobolectricTestRunner::class)
class FamilyAppsTest {
    /**
     * Each nextStartedActivity call hands back and removes the oldest recorded intent, so looping
     * until null empties the record.
     */
    private fun drainStarted(app: Application) {
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    /**
     * The store URI form the tests expect for a package.
     */
    private fun store(packageName: String) = "market://details?id=$packageName"

    @Test
    fun downloadTabRowListsTheAppsShownInMainAndATapOpensTheStorePage() {
        val app = startApp()
        val config = AppConfig.familyApps!!
        val shown = (0 until config.length()).map { config.getJSONObject(it) }.filter { it.optBoolean("show_in_main") }
        // The config must list some apps with show_in_main and some without, so the count check
        // below proves the filter is applied.
        assertTrue(shown.size in 1 until config.length())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val list = controller.get().downloadFragment.binding.familyAppsList
        assertEquals(shown.size, list.adapter!!.itemCount)
        // Waits for the first row to be laid out before reading it.
        val row = await { list.getChildAt(0) }
        assertEquals(shown[0].getString("name"), row.findViewById<TextView>(R.id.textViewName).text.toString())
        assertEquals(shown[0].getString("description"), row.findViewById<TextView>(R.id.textViewDescription).text.toString())
        // Clears intents recorded while the activity started.
        drainStarted(app)
        row.performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // A tap opens the store page of the row's package.
        assertEquals(store(shown[0].getString("package_name")), intent.dataString)
        // Destroyed before the next MainActivity is built, so only one is live.
        controller.pause().stop().destroy()

        // config says no family apps: the row stays empty
        AppConfig.showFamilyApps = false
        try {
            val hidden = Robolectric.buildActivity(MainActivity::class.java).setup()
            // With showFamilyApps false, no adapter is set on the list at all, rather than an
            // empty one.
            assertNull(hidden.get().downloadFragment.binding.familyAppsList.adapter)
            hidden.pause().stop().destroy()
        } finally {
            // Restored even when an assertion fails.
            AppConfig.showFamilyApps = true
        }
    }

    @Test
    fun familyListOpensFromTheMenuAndLaunchesAnInstalledAppElseItsStorePage() {
        val app = startApp()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // The menu item is checked from the downloaded tab. The idle below applies the tab switch
        // before the menu is read.
        main.binding.bottomNavigation.selectedItemId = R.id.navigation_downloaded
        shadowOf(Looper.getMainLooper()).idle()
        val menu = main.binding.toolbar.menu
        assertTrue(main.binding.toolbar.isShown && menu.findItem(R.id.navigation_family_apps).isVisible)
        drainStarted(app)
        // performIdentifierAction returns true only when the item's action was handled.
        assertTrue(menu.performIdentifierAction(R.id.navigation_family_apps, 0))
        val next = shadowOf(app).nextStartedActivity
        assertEquals(FamilyAppsActivity::class.java.name, next.component!!.className)

        val family = Robolectric.buildActivity(FamilyAppsActivity::class.java, next).setup()
        val list = family.get().binding.recyclerView
        val apps = AppConfig.familyApps!!
        // This screen lists every configured app, not just those with show_in_main.
        assertEquals(apps.length(), list.adapter!!.itemCount)
        // Fakes the first app as installed: a package plus a MAIN/LAUNCHER resolve entry scoped to
        // it, which is what a launch-intent lookup for that package queries. The activity name
        // only has to match launcher.
        val installed = apps.getJSONObject(0).getString("package_name")
        val launcher = ComponentName(installed, "$installed.MainActivity")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = installed
            applicationInfo = ApplicationInfo().apply { packageName = installed }
        })
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(installed),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = installed; name = launcher.className } })
        // Waits until the second row exists, since both rows are clicked.
        await { list.getChildAt(1) }
        list.getChildAt(0).performClick()
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
        list.getChildAt(1).performClick()
        // The second package is not installed, so its row falls back to the store page.
        assertEquals(store(apps.getJSONObject(1).getString("package_name")), shadowOf(app).nextStartedActivity.dataString)
        family.pause().stop().destroy()
        controller.pause().stop().destroy()
    }
}
