/*
 * Plugs Facebook into LoginWebViewActivity: the login page, the host whose cookies are read, and
 * the refresh and ignore callbacks. onSession turns the first complete set of session cookies into
 * a saved account.
 */
package videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.login_webviews

import android.app.Activity
import androidx.core.content.edit
import app.downloader.model.Site
import app.files.FACEBOOK_ACCOUNT_COOKIE
import app.files.FACEBOOK_ACCOUNT_USERNAME
import app.files.FirebaseAnalyticsLogger
import app.files.prefs
import app.instagram.login.FacebookIgnoreCallback
import app.instagram.login.FacebookRefreshListener

/**
 * Facebook's login page in a web view (the same layout as Instagram's). Once the web view holds
 * the session cookies (c_user, xs) of the Facebook host, the account (c_user) and its cookie are
 * saved and this screen closes with RESULT_OK.
 */
class LoginFacebookWebViewActivity : LoginWebViewActivity() {
    override val loginUrl = "https://www.facebook.com/login/"
    override val host = Site.FACEBOOK.webSource.baseUrl

    override fun refreshListener() = FacebookRefreshListener(this)

    override fun ignoreCallback() = FacebookIgnoreCallback.INSTANCE

    override fun onSession(values: Map<String, String>, cookies: String): Boolean {
        val username = values["c_user"]
        // A missing or empty c_user or xs returns false, and the base class checks again after the
        // next finished page.
        if (username.isNullOrEmpty() || values["xs"].isNullOrEmpty()) return false
        prefs.edit {
            putString(FACEBOOK_ACCOUNT_USERNAME, username)
            // The cookie key ends with the c_user value, so each account keeps its own cookie
            // string. For c_user 100042, the key is FACEBOOK_ACCOUNT_COOKIE followed by 100042.
            putString(FACEBOOK_ACCOUNT_COOKIE + username, cookies)
        }
        FirebaseAnalyticsLogger.logEvent("facebookLoginSuccess")
        setResult(Activity.RESULT_OK)
        finish()
        // True tells the base class a session was taken, so later pages are not checked.
        return true
    }
}
