/*
 * Starts the app the way the launcher does, from the package's launch intent, and follows the
 * splash screen to the main screen. await keeps running the main looper until the splash has
 * started another activity. The main screen is then built from that very intent, and its only
 * visible fragment must be the download tab.
 */
package app

import app.download.extract.ui.DownloadFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.SplashActivity

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherLoadsTheConfigAndReachesMainActivityWithTheDownloadTab() {
        val app = startApp()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        Robolectric.buildActivity(SplashActivity::class.java, launch).setup()

        val next = await { shadowOf(app).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(AppConfig.splashCompleted)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val shown = main.supportFragmentManager.fragments.single { it.isVisible }
        assertTrue(shown is DownloadFragment)
    }
}
