/*
 * Covers the two ways MainActivity ends: the config's new_app.force_install sending it to
 * InstallNewAppActivity, and the back button leading through the exit sheet. started drains
 * Robolectric's record of started activities into class names or data URIs, so each call reports
 * only what happened since the previous one. The force_install flag is put back in finally because
 * the config object is shared.
 */
package app

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.InstallNewAppActivity
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity

@RunWith(RobolectricTestRunner::class)
class MainExitTest {
    /**
     * Pops recorded intents until none is left. It keeps the activity class name, or the data URI
     * for an intent with no component. Calling it also empties the record, as the first use below
     * relies on.
     */
    private fun started(app: Application): List<String> =
        generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className ?: it.dataString!! }.toList()

    @Test
    fun configAskingForTheNewAppSendsMainToInstallNewAppActivity() {
        val app = startApp()
        // getJSONObject gives the object stored in the config, so its puts change what
        // MainActivity reads.
        val newApp = AppConfig.remoteConfig!!.getJSONObject("new_app")
        started(app)
        val kept = Robolectric.buildActivity(MainActivity::class.java).setup()
        // With force_install unset, MainActivity stays open and starts no install screen.
        assertFalse(kept.get().isFinishing)
        assertFalse(InstallNewAppActivity::class.java.name in started(app))
        kept.pause().stop().destroy()

        newApp.put("force_install", true)
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            // force_install makes MainActivity finish during setup and start
            // InstallNewAppActivity.
            assertTrue(main.get().isFinishing)
            assertTrue(InstallNewAppActivity::class.java.name in started(app))
            main.pause().stop().destroy()
            val install = Robolectric.buildActivity(InstallNewAppActivity::class.java).setup()
            install.get().findViewById<Button>(R.id.buttonInstallNewApp).performClick()
            // The install button starts only the store page of new_app's package.
            assertEquals(listOf("market://details?id=" + newApp.getString("package_name")), started(app))
        } finally {
            newApp.put("force_install", false)
        }
    }

    @Test
    fun backShowsTheExitSheetAndBackAgainFinishes() {
        startApp()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // from the downloaded tab, back first returns to the download tab
        main.binding.bottomNavigation.selectedItemId = R.id.navigation_downloaded
        // From the downloaded tab, back switches tabs and builds no exit sheet.
        main.onBackPressed()
        assertEquals(R.id.navigation_download, main.binding.bottomNavigation.selectedItemId)
        assertNull(main.backpressExitBottomSheetDialog)

        // On the download tab, back opens the exit sheet and sets dialogShowing without finishing.
        main.onBackPressed()
        val sheet = main.backpressExitBottomSheetDialog!!
        assertTrue(sheet.isShowing && main.dialogShowing && !main.isFinishing)
        // closed another way (touch outside): the next back shows it again
        sheet.cancel()
        // idle runs the cancel callbacks, which clear dialogShowing.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.dialogShowing)
        main.onBackPressed()
        val again = main.backpressExitBottomSheetDialog!!
        assertTrue(again.isShowing)

        // Back inside the sheet closes it and finishes the activity.
        again.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(again.isShowing)
        assertTrue(main.isFinishing)
        controller.pause().stop().destroy()
    }
}
