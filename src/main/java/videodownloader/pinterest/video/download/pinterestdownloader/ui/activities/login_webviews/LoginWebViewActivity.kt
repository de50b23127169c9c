/*
 * Holds the web-view login flow shared by the platform subclasses, which supply the page, the
 * cookie host, the callbacks and onSession. onCreate clears every web-view cookie, then
 * setupWebView turns on cookies, JavaScript and DOM storage and loads the login page. Every
 * finished page calls checkSession. It splits the host's cookie header into name and value pairs
 * and hands them, with the whole header, to onSession until that returns true.
 */
package videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.login_webviews

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.binding.InstagramWebViewBinding

/**
 * A platform's login page in a web view (the layout of InstagramWebViewBinding). After each page it
 * reads the cookies of the platform's host; once they hold a session, onSession takes it.
 */
abstract class LoginWebViewActivity : AppCompatActivity() {
    lateinit var binding: InstagramWebViewBinding

    /** The login page and the host whose cookies hold the session. */
    abstract val loginUrl: String
    abstract val host: String

    abstract fun refreshListener(): SwipeRefreshLayout.OnRefreshListener

    abstract fun ignoreCallback(): ValueCallback<*>

    /** Takes the session from the host's [cookies] (by name, and whole); false while there is none. */
    abstract fun onSession(values: Map<String, String>, cookies: String): Boolean

    /**
     * Becomes true once onSession accepts a session. From then on checkSession returns at once, so
     * a login is taken only once.
     */
    private var loggedIn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = InstagramWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.swipeRefresh.setOnRefreshListener(refreshListener())
        // a fresh login: an old session may be the one the source refused
        @Suppress("UNCHECKED_CAST")
        CookieManager.getInstance().removeAllCookies(ignoreCallback() as ValueCallback<Boolean>)
        setupWebView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView() {
        binding.swipeRefresh.isRefreshing = false
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are accepted as well, so cookies set by other sites while the login
        // pages load are kept in the same store.
        cookieManager.setAcceptThirdPartyCookies(binding.webView, true)
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                binding.progressBar.visibility = View.VISIBLE
                binding.urlText.text = url
            }

            override fun onPageFinished(view: WebView, url: String) {
                binding.progressBar.visibility = View.GONE
                // Checked after every finished page, because a login may span several pages and
                // the session cookies can appear after any of them.
                checkSession()
            }
        }
        binding.webView.loadUrl(loginUrl)
    }

    /** Checks the cookies for a session after each page, until one is taken. */
    fun checkSession() {
        if (loggedIn) return
        // getCookie gives null when the host has no cookies; the check then waits for the next
        // page.
        val cookies = CookieManager.getInstance().getCookie(host) ?: return
        // Example: "a=1; sessionid=x=y; bad" becomes a to 1 and sessionid to x=y. Pieces without =
        // are dropped, and a repeated name keeps its last value.
        val values = cookies.split(";").map { it.trim() }.filter { it.contains("=") }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        // Storing onSession's answer means a false result leaves checking on for the next page.
        loggedIn = onSession(values, cookies)
    }
}
