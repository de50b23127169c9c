/*
 * Drives the download tab of MainActivity under Robolectric and checks what the user sees for each
 * way a link arrives: typed with the search action, shared into the app, or found on the clipboard
 * when the activity resumes. downloadTab builds the activity and keeps its controller in main.
 * type feeds a link and runs the main looper. shown and options then read the newest showing
 * dialog that holds a given view. Tests that change AppConfig values or the network state put them
 * back in finally blocks or right after use, so later steps start from the usual setup.
 */
package app

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.download.extract.ui.DownloadFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity

/** The extract job of the download tab: a link typed, shared or on the clipboard, checked, then its options listed. */
@RunWith(RobolectricTestRunner::class)
class ExtractLinkTest {
    /**
     * Set on every downloadTab call, so it holds the latest activity built. The clipboard test
     * needs it to reach that activity's clipboard and to pause and resume it. Reading it before
     * any downloadTab call makes lateinit throw.
     */
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // Every test here runs after startApp(). The source-order test reads
        // AppConfig.remoteConfig with !!, so that must be set by then.
        startApp()
    }

    /**
     * A null intent launches MainActivity plainly, while a share intent makes it start with that
     * link. setup() takes the activity through create, start and resume, so the fragment is
     * attached when this returns.
     */
    private fun downloadTab(intent: Intent? = null): DownloadFragment {
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // single throws unless exactly one attached fragment is a DownloadFragment.
        return main.get().supportFragmentManager.fragments.single { it is DownloadFragment } as DownloadFragment
    }

    private fun DownloadFragment.type(link: String) {
        binding.searchInput.setText(link)
        // Fires the search action as the keyboard's search key would, so typed links take the
        // editor-action path.
        binding.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Runs everything queued on the main looper, so a toast or dialog posted by the search is
        // there when the caller checks. options still waits with await before reading its list.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * lastOrNull picks the newest showing dialog with that view, because dialogs from earlier
     * links stay in the shadow's list. It gives null when none is showing.
     */
    private fun shown(id: Int): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    /** Waits for the options dialog titled [title]; gives its rows' labels (each row showing its download button). */
    private fun options(title: String): List<String> {
        // await hands back the block's non-null value. The block stays null until the dialog has
        // the wanted title and every adapter item has a child view, so a dialog left from an
        // earlier link or a half-bound list is never read. With no adapter, itemCount is null and
        // the comparison stays false.
        val list = await {
            shown(R.id.recyclerViewDownloadOptions)
                ?.takeIf { it.findViewById<TextView>(R.id.textViewTitle).text.toString() == title }
                ?.findViewById<RecyclerView>(R.id.recyclerViewDownloadOptions)
                ?.takeIf { it.isShown && it.childCount == it.adapter?.itemCount }
        }
        // No rows gives an empty list, which the no-options case expects. Each row must show its
        // download button, or the assert fails there.
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            assertTrue(row.findViewById<View>(R.id.imageViewDownload).isShown)
            row.findViewById<TextView>(R.id.textViewDownloadOptionLabel).text.toString()
        }
    }

    @Test
    fun aTypedPinLinkListsThePinsOptions() {
        val fragment = downloadTab()
        fragment.type("https://www.pinterest.com/pin/123456789/")
        // The dialog title carries the pin id from the link, and the three labels come in the
        // order the list shows them.
        assertEquals(listOf("720x1280", "480x854", "Video Cover Photo"), options("Pin 123456789"))
    }

    @Test
    fun aSharedLinkAndThenALinkOnTheClipboardAreExtracted() {
        // Built like a text share from another app: ACTION_SEND with a plain-text type and the
        // link in EXTRA_TEXT.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "https://pin.it/123456789")
        val fragment = downloadTab(share)
        assertEquals(listOf("720x1280", "480x854", "Video Cover Photo"), options("Pin 123456789"))
        // The shared link is also placed in the search box.
        assertEquals("https://pin.it/123456789", fragment.binding.searchInput.text.toString())

        val clipboard = main.get().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.pinterest.com/pin/555555551/"))
        // pause().resume() runs the resume path again, where the clipboard is read. The new pin id
        // in the title shows the clipboard link was extracted, not the shared one.
        main.pause().resume()
        assertEquals(listOf("720x1280", "480x854", "Video Cover Photo"), options("Pin 555555551"))
    }

    @Test
    fun sourcesAreTriedInTheConfiguredOrderUnknownOnesSkipped() {
        // getJSONObject gives the object stored inside the config, so the put below changes what
        // extraction reads.
        val orders = AppConfig.remoteConfig!!.getJSONObject("source_orders")
        val order = orders.getString("PINTEREST")
        try {
            // A comma-separated list. The unknown first name is passed over and PINT_EXPERTSTOOL
            // answers before PINTEREST, so the labels and the pin_ title come from that source.
            orders.put("PINTEREST", "NO_SUCH_SOURCE,PINT_EXPERTSTOOL,PINTEREST")
            downloadTab().type("https://www.pinterest.com/pin/123456789/")
            assertEquals(listOf("Video 720p", "Video 480p", "Image"), options("pin_123456789"))
        } finally {
            // Restores the original order even when an assertion fails.
            orders.put("PINTEREST", order)
        }
    }

    @Test
    fun linksThatAreNotExtracted() {
        val fragment = downloadTab()
        val app = fragment.requireContext()
        // Empty input opens no options dialog.
        fragment.type("")
        assertNull(shown(R.id.recyclerViewDownloadOptions))

        fragment.type("not a link")
        assertEquals(app.getString(R.string.please_enter_valid_url), ShadowToast.getTextOfLatestToast())

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // A null active network makes the app see no connection. The old network is put back right
        // after the call, so the later links run online.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        fragment.type("https://www.pinterest.com/pin/123456789/")
        shadowOf(connectivity).setActiveNetworkInfo(network)
        assertEquals(app.getString(R.string.network_connection_error), ShadowToast.getTextOfLatestToast())

        fragment.type("https://m.youtube.com/watch?v=abc")
        // The dialog is an AppCompat alert, so its title has the appcompat alertTitle id.
        val title = androidx.appcompat.R.id.alertTitle
        assertEquals(app.getString(R.string.youtube_dont_allow_dialog_title),
            shown(title)!!.findViewById<TextView>(title).text.toString())

        // a link of another app of the family, when the config names that app, promotes it instead
        AppConfig.instagramApp = JSONObject().put("package_name", "example.instagram.downloader")
            .put("app_name", "Instagram Downloader").put("icon_url", "")
        // The config is cleared right after typing. The promotion dialog is only read afterwards,
        // so the config is needed only while type runs.
        try {
            fragment.type("https://www.instagram.com/p/Abc123/")
        } finally {
            AppConfig.instagramApp = null
        }
        assertEquals("Instagram Downloader",
            shown(R.id.buttonInstallApp)!!.findViewById<TextView>(R.id.textViewAppName).text.toString())
        // No extract job was started for the promoted link.
        assertNull(fragment.extractJob)

        // a Pinterest link without a pin id: every source answers, none with an option
        fragment.type("https://www.pinterest.com/someone/")
        // The dialog still opens, with the source's title form and an empty list, and its subtitle
        // says nothing was found.
        assertEquals(emptyList<String>(), options("pin_someone"))
        assertEquals(app.getString(R.string.no_download_options_found),
            shown(R.id.recyclerViewDownloadOptions)!!.findViewById<TextView>(R.id.textViewSubtitle).text.toString())
    }
}
