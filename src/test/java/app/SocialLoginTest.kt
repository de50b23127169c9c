/*
 * The helpers follow each round trip in order. loginDialogFor submits a link and confirms the
 * login dialog, and logIn runs the web view activity that MainActivity started for a result and
 * returns RESULT_OK to it. options then reads the labels of the options dialog that the repeated
 * extraction shows. After each trip the saved account is read back from the app's prefs.
 * InstagramServices supplies the user id that the server's user info answer carries for a name.
 */
package app

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.download.extract.ui.DownloadFragment
import app.files.prefs
import app.stub.InstagramServices
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import videodownloader.pinterest.video.download.pinterestdownloader.R
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.login_webviews.LoginFacebookWebViewActivity
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.login_webviews.LoginInstagramWebViewActivity

/**
 * The login round trips of the download tab: a link that needs a login brings the login dialog, its
 * button opens the platform's login web view, the session the site would set after the login is
 * put in the CookieManager, and once the page has finished the account is saved and the link is
 * extracted again with its cookie.
 */
@RunWith(RobolectricTestRunner::class)
class SocialLoginTest {
    /** Types [link] into the download tab and gives the main activity once the login dialog is up. */
    private fun loginDialogFor(link: String, title: Int): MainActivity {
        // Every test reaches a fresh app through this call.
        startApp()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = main.supportFragmentManager.fragments.single { it is DownloadFragment } as DownloadFragment
        fragment.binding.searchInput.setText(link)
        // The link is submitted through the keyboard's search action, as a user would send it.
        fragment.binding.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The login dialog is matched by its title against the given string resource, and the
        // latest showing match wins.
        val dialog = await {
            ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { d ->
                d.isShowing && d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == main.getString(title)
            }
        }
        // Its positive button starts the platform's login web view for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /** Runs the login web view started for a result with the session [cookies] set, and hands its result back. */
    private fun <T : Activity> logIn(main: MainActivity, type: Class<T>, baseUrl: String, vararg cookies: String) {
        // This consumes the activity MainActivity started for a result and checks that it is the
        // expected login screen.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(type.name, started.intent.component!!.className)
        val login = Robolectric.buildActivity(type, started.intent).setup().get()
        // The cookies are set after the activity is set up but before the page-finished call, so
        // that handler finds a logged-in session.
        cookies.forEach { CookieManager.getInstance().setCookie(baseUrl, it) }
        val web = login.findViewById<android.webkit.WebView>(R.id.webview)
        // No page actually loads, so the URL may be null and the base URL is passed instead.
        web.webViewClient.onPageFinished(web, web.url ?: baseUrl)
        // Waits until the login activity finishes itself before its result code is read.
        await { login.takeIf { it.isFinishing } }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // The result is handed back to the main activity with the original intent. That is what
        // makes it extract the link again.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
    }

    /** The labels of the options dialog once it shows [title]. */
    private fun options(title: String): List<String> = await {
        // Matches only a dialog whose options list is shown and whose title matches. The labels
        // are then read from the list's laid-out children.
        ShadowDialog.getShownDialogs().lastOrNull { d ->
            d.isShowing && d.findViewById<View>(R.id.recyclerViewDownloadOptions)?.isShown == true &&
                d.findViewById<TextView>(R.id.textViewTitle).text.toString() == title
        }
    }.findViewById<RecyclerView>(R.id.recyclerViewDownloadOptions).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textViewDownloadOptionLabel).text.toString() }
    }

    @Test
    fun aPrivateInstagramPostBringsTheLoginAndThenItsOptions() {
        val main = loginDialogFor("https://www.instagram.com/p/privateAbc/", R.string.login_instagram)
        val id = InstagramServices.userId("alice")
        logIn(main, LoginInstagramWebViewActivity::class.java, "https://www.instagram.com", "sessionid=s3ss10n", "ds_user_id=$id")
        // the account the users/<id>/info answer names, with the cookie of the web view
        assertEquals("alice", prefs.getString("insta_account_username", null))
        // The account JSON is stored under a key containing the username, and its pk equals the id
        // from the cookie.
        assertEquals(id, JSONObject(prefs.getString("instagram_account_alice", "{}")!!).getString("pk"))
        assertEquals(listOf("Image1"), options("Post privateAbc"))
    }

    @Test
    fun aFacebookLinkAnsweredWithTheLoginFormBringsTheLoginAndThenItsOptions() {
        val main = loginDialogFor("https://www.facebook.com/watch/?v=privateAbc", R.string.login_facebook)
        logIn(main, LoginFacebookWebViewActivity::class.java, "https://www.facebook.com", "c_user=100042", "xs=x5")
        // The saved Facebook account name is the c_user cookie value.
        assertEquals("100042", prefs.getString("facebook_account_username", null))
        assertEquals(listOf("HD Quality", "SD Quality", "Music", "Video Cover Photo"), options("Video privateAbc"))
    }
}
