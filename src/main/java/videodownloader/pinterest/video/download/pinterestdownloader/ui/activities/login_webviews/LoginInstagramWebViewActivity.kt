/*
 * Plugs Instagram into LoginWebViewActivity with its login page, cookie host and callbacks. A
 * complete session is kept in session and cookie, then InstagramUserInfoFetcher is invoked on an
 * IO coroutine with this activity.
 */
package videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.login_webviews

import app.downloader.model.Site
import app.instagram.login.InstagramIgnoreCallback
import app.instagram.login.InstagramRefreshListener
import app.instagram.login.InstagramUserInfoFetcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Instagram's login page in a web view. Once the web view holds the session cookies (sessionid,
 * ds_user_id) of the Instagram host, InstagramUserInfoFetcher saves the account and closes this
 * screen with the result.
 */
class LoginInstagramWebViewActivity : LoginWebViewActivity() {
    class Session(val userId: String, val sessionId: String)

    /**
     * Both fields are set in onSession before the fetcher is launched, so they are already filled
     * when it runs.
     */
    var session: Session? = null
    var cookie: String? = null

    override val loginUrl = "https://www.instagram.com/accounts/login/"
    override val host = Site.INSTAGRAM.webSource.baseUrl

    override fun refreshListener() = InstagramRefreshListener(this)

    override fun ignoreCallback() = InstagramIgnoreCallback.INSTANCE

    override fun onSession(values: Map<String, String>, cookies: String): Boolean {
        val sessionId = values["sessionid"]
        val userId = values["ds_user_id"]
        // Either cookie missing or empty returns false, so checking continues on the next page.
        if (sessionId.isNullOrEmpty() || userId.isNullOrEmpty()) return false
        session = Session(userId, sessionId)
        cookie = cookies
        // The fetch runs on the IO dispatcher, off the main thread that reaches onSession through
        // onPageFinished.
        CoroutineScope(Dispatchers.IO).launch {
            InstagramUserInfoFetcher(this@LoginInstagramWebViewActivity)()
        }
        // True as soon as the cookies are present, before the fetch finishes, so later pages are
        // not checked again.
        return true
    }
}
