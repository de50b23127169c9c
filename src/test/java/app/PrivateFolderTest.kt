/*
 * Drives the private-folder PIN screens through Robolectric and checks their labels, view
 * visibility, stored prefs, toasts and which activity starts next. Each helper performs one user
 * gesture and then runs the main looper, so the assertion that follows sees the resulting screen.
 * Activities come from the StartedActivities rule, which destroys them after each test. Whether
 * the files were opened is read from the application shadow's queue of started activities, which
 * each check consumes.
 */
package app

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.files.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.PrivateFolderDownloadedFilesActivity
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.PrivateFolderLoginActivity

/** The private folder's PIN: set with a recovery text, unlock, wrong PIN, recovery, change. */
@RunWith(RobolectricTestRunner::class)
class PrivateFolderTest {
    /**
     * Set in setUp before every test. The helpers use it as the Intent context and as the shadow
     * that records started activities.
     */
    private lateinit var context: Application

    @Before
    fun setUp() {
        context = startApp()
        // Turned off after startApp has loaded the config, so this value is the one in effect
        // while the PIN screens run.
        AppConfig.adsEnabled = false
    }

    /**
     * The getter target puts the rule annotation where JUnit looks for it on a Kotlin property.
     */
    @get:Rule
    val activities = StartedActivities()

    /**
     * By default this opens the login screen directly. The flows that start from another screen
     * pass the intent that screen actually started, so whatever extras it carries reach the
     * activity.
     */
    private fun login(intent: Intent = Intent(context, PrivateFolderLoginActivity::class.java)) =
        activities.start(PrivateFolderLoginActivity::class.java, intent)

    /**
     * This label tells which step the screen is in: "Set a new PIN", "Enter your PIN" or "Enter
     * your current PIN".
     */
    private fun PrivateFolderLoginActivity.label() = binding.labelFirst.text.toString()

    /**
     * No button is pressed after typing, because the screen reacts to the typed text itself.
     * Idling the looper lets that reaction finish before the test asserts.
     */
    private fun PrivateFolderLoginActivity.enter(pin: String) {
        binding.pinView.setText(pin)
        idle()
    }

    /**
     * The recovery step follows a newly typed PIN. Pressing its button either refuses the text or
     * shows the confirmation dialog.
     */
    private fun PrivateFolderLoginActivity.saveRecovery(text: String) {
        binding.inputSecond.setText(text)
        binding.buttonSecond.performClick()
        idle()
    }

    /**
     * The cast throws if no AlertDialog is the latest dialog, so a missing confirmation fails the
     * test here.
     */
    private fun ok() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** True when the private files were opened (and nothing else was started). */
    private fun opened() = shadowOf(context).nextStartedActivity?.component?.className == PrivateFolderDownloadedFilesActivity::class.java.name

    /**
     * The toolbar item is checked after switching to the downloaded tab, where it is expected to
     * be visible.
     */
    @Test
    fun toolbarOpensThePinSetupThenThePinUnlocksAndAWrongPinIsRefused() {
        val main = activities.start(MainActivity::class.java)
        main.binding.bottomNavigation.selectedItemId = R.id.navigation_downloaded
        idle()
        assertTrue(main.binding.toolbar.menu.findItem(R.id.navigation_private_folder).isVisible)
        main.binding.toolbar.menu.performIdentifierAction(R.id.navigation_private_folder, 0)
        // The login screen is built from the intent MainActivity started, not from a new one.
        val first = login(shadowOf(context).nextStartedActivity)
        assertEquals("Set a new PIN", first.label())
        // The forgot-PIN button is hidden because no PIN exists yet that could be recovered.
        assertEquals(View.GONE, first.binding.buttonThird.visibility)

        first.enter("1234")
        assertEquals(View.VISIBLE, first.binding.layoutSecond.visibility)
        // An empty recovery text is refused silently: no dialog is shown and no PIN is stored.
        first.saveRecovery("")
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(prefs.getString("private_folder_pin", null))
        first.saveRecovery("blue sky")
        ok()
        assertTrue(opened())
        // A confirmed setup both starts the files screen and finishes the login screen.
        assertTrue(first.isFinishing)

        val later = login()
        assertEquals("Enter your PIN", later.label())
        later.enter("1111")
        assertEquals("Wrong PIN, please try again.", ShadowToast.getTextOfLatestToast())
        assertFalse(opened())
        // A wrong PIN also clears the field, so the next attempt starts from empty input.
        assertEquals("", later.binding.pinView.text.toString())
        later.enter("1234")
        assertTrue(opened())
    }

    @Test
    fun recoveryTextShowsThePinAndChangePinSetsANewOne() {
        // Sets up PIN 1234 with the recovery text "blue sky". The started files activity is then
        // cleared, so opened() only sees activities started after this point.
        login().apply { enter("1234"); saveRecovery("blue sky"); ok() }
        shadowOf(context).clearNextStartedActivities()

        val forgot = login()
        // The third button is the forgot-PIN path. It reveals the recovery input in the first
        // layout.
        forgot.binding.buttonThird.performClick()
        assertEquals(View.VISIBLE, forgot.binding.layoutFirst.visibility)
        forgot.binding.inputFirst.setText("red sky")
        forgot.binding.buttonFirst.performClick()
        assertEquals("Wrong recovery text. Please try again.", ShadowToast.getTextOfLatestToast())
        forgot.binding.inputFirst.setText("blue sky")
        forgot.binding.buttonFirst.performClick()
        idle()
        // The correct recovery text shows the saved PIN as the dialog's message.
        assertEquals("1234", ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message).text)
        ok()
        assertTrue(opened())

        val files = activities.start(PrivateFolderDownloadedFilesActivity::class.java)
        shadowOf(files).clickMenuItem(R.id.navigation_change_pin)
        // Change PIN first asks for the current PIN. Once that is accepted, the same screen
        // switches to the new-PIN setup step.
        val change = login(shadowOf(context).nextStartedActivity)
        assertEquals("Enter your current PIN", change.label())
        change.enter("1234")
        assertEquals("Set a new PIN", change.label())
        change.enter("5678")
        change.saveRecovery("green sky")
        ok()
        assertEquals("Your PIN was changed.", ShadowToast.getTextOfLatestToast())
        assertTrue(change.isFinishing)
        // A change finishes the login screen with a toast and does not open the files.
        assertFalse(opened())

        val after = login()
        // After the change the old PIN is refused and only the new one opens the files.
        after.enter("1234")
        assertFalse(opened())
        after.enter("5678")
        assertTrue(opened())
    }
}
